/*
 * Holds mutable static settings shared by the face-ID screens: the login or registration mode, a
 * token, endpoint addresses, a log tag and a face width ratio.
 */
package com.quaretix.mobile.faceid;

public class FaceidConfig {

	// 登录 1  其他为注册
	public static int FACE_FOR_TYPE = 1;
	
	public static String MOBILE_TOKEN = "";

	public static String LOGIN_URL = "https://tms.example/ex/swp/user/login/LoginMobile/verifyFaceLogin.do";	
	public static String REGISTER_URL = "https://tms.example/ex/swp/user/userinfo/UserFaceMobile/createPerson.do";
	
	public static String LogTag = "faceidlog";
	
	public final static float FACE_WIDTH_PERCENT = 0.6f;
	

}
