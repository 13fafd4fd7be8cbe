/*
 * Constant table of 36 role image resource paths, /role/00.png through /role/35.png, so index n
 * names the file with n as two digits.
 */
package unnamed;

public interface RoleImages {
	public static final String[] rolePaths={
                "/role/00.png","/role/01.png","/role/02.png","/role/03.png","/role/04.png","/role/05.png","/role/06.png","/role/07.png","/role/08.png","/role/09.png",
	"/role/10.png","/role/11.png","/role/12.png","/role/13.png","/role/14.png","/role/15.png","/role/16.png","/role/17.png","/role/18.png","/role/19.png",
	"/role/20.png","/role/21.png","/role/22.png","/role/23.png","/role/24.png","/role/25.png","/role/26.png","/role/27.png","/role/28.png","/role/29.png",
	"/role/30.png","/role/31.png","/role/32.png","/role/33.png","/role/34.png","/role/35.png" };
}
