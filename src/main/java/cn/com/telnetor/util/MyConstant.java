/*
 * Holds app-wide constants: a separator string and four integer codes, 0 to 3, that tell
 * user-detail cases apart.
 */
package cn.com.telnetor.util;

public class MyConstant {
	public static final String SPLIT_USER_BETWEEN_PWD = "<--->";

	public static final int  UserDetails_Type_Seft = 0;
	public static final int  UserDetails_Type_MyFriend = 1;
	public static final int  UserDetails_Type_AddFriend = 2;
	public static final int  UserDetails_Type_AcceptFriend = 3;
}
