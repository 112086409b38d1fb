/*
 * Three policy pages, each bound to a fixed address that getUrl returns unchanged.
 */
package com.tencent.qpaint.setting;

/**
 * AgreementFragment显示的页面：用户协议，中文和英文隐私条款。
 * The type travels in the fragment's arguments as a Serializable, which an enum already is.
 */
public enum PolicyType {
	AGREEMENT("http://app.example/app/agreement.php"),
	PRIVATE_POLICY_CN("http://app.example/app/privacy_cn.php"),
	PRIVATE_POLICY_EN("http://app.example/app/privacy_en.php");

	private final String url;

	PolicyType(String url) {
		this.url = url;
	}

	/**
	 * 页面地址，和关于页面的官方微博链接在同一个站点。
	 */
	public String getUrl() {
		return url;
	}
}
