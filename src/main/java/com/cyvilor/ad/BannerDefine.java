/*
 * Package-wide banner request settings. BannerWebView matches page titles against ApplicationID as
 * a regex, and MethodType decides whether it posts the data or appends it as a query.
 */
package com.cyvilor.ad;

public class BannerDefine {

	// 기본
	static final String Platform = "andr";
	
	static String UniqueDeviceID = "UDID";
	
	static String ApplicationID = "";

	static final String BannerVersion = "1.0.2";
	
	static String CountryCode = "kr";
	
	// Banner Server
	static final String RollingBannerURL = "http://ads.example:8888/r.aspx";
	
	static final String PrimaryBannerURL = "http://ads.example:8888/p.aspx";
	
	// 전송 모드 (RollingBannerURL 사용 시
	
	static final String MethodType = "POST";
	
	// 추가 변수
	static boolean bNoShowToday = false;

}
