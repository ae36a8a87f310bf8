/*
 * Mutable event whose step field tells a start request (0) from a finished attempt (1) carrying
 * result and userinfo.
 */
package com.quaretix.mobile.faceid.event;

/**
 * 人脸登录事件：step=0 开始识别，step=1 识别完成
 */
public class LoginByFaceId {
	public int step;
	public int result;
	public String userinfo;
}
