// Stand-in for the QQ open SDK's result listener: how a login, share or user-info request ends.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
