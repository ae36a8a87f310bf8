/*
 * Mutable event; at step 0 its token field carries the registration token that the page supplied.
 */
package com.quaretix.mobile.faceid.event;

/**
 * 人脸注册事件：step=0 开始注册，step=1 注册完成
 */
public class RegisterByFaceid {
	public int step;
	public int result;
	public String token;
}
