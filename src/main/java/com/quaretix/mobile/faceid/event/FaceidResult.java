package com.quaretix.mobile.faceid.event;

/**
 * 人脸服务的结果：type 0 登录，1 注册；result 1 成功
 */
public class FaceidResult {
	public int type;
	public int result;
	public String userinfo;
}
