/*
 * Static, modal item menu that fills the 240x320 screen and lets the player buy items or spawn
 * items already bought. init must run first, because it builds the PurchaseScreen in display,
 * which update and paint query for purchase state. showMenu opens the menu in buy or use mode.
 * After that, update runs each frame: it reads keys, moves the wrapped selection, and either
 * starts a purchase or drops an Item, while paint draws the list or the hint. Both return false
 * while hidden, so the caller can carry on as normal.
 */
package unnamed;

import game.GameScreen;
import game.GameUtil;
import game.KeyState;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ItemMenu {
   
    public static PurchaseScreen display;
    
    /**
     * Parallel arrays indexed by selected: names are drawn, ids are checked and bought through
     * display, and types become the spawned Item's type. update wraps by itemIds.length while
     * paint loops over itemNames.length, so the lengths must match.
     */
    private static String[] itemNames = {"射击","挡板伸长","减速","胶水","磁铁"};
    private static int[] itemIds = {2,3,4,5,6};
    private static byte[] itemTypes = {0,2,5,10,13};
    /**
     * Prompt texts with ${...} placeholders, plus the product and SMS code tables, all handed
     * unchanged to SmsSender in init.
     */
    private static String[] messages = {"怎么样您想拥有这款趣味满分，款式新颖的打砖块游戏吗？您只需付费${mT}元，需发送${sT}条短信，${mC}元/条（不含通信费）就可以激活本游戏，还等什么后面还有更多的故事在等着您去体验。是否购买？",
                                                    "哦？是不是一不小心把所有的命都用光了。没关系的使用复活功能吧！它会保留您本关内的所有进度和积分，帮助您通关冲击积分至高点。只需${mT}元，需发送${sT}条短信，${mC}元/次（不含通信费）就可以使用复活功能，是否使用？",
                                                    "在游戏中使用道具会使您的乐趣加倍，要是您厌烦了在游戏中仅仅是依靠运气等待道具掉落的话，那就开启此道具帮助您更好的完成游戏吧！一次开启即可无限次使用，这么好的事还等什么，快点行动起来吧！只需${mT}元，需发送${sT}条短信，${mC}元/次（不含通信费）就可以开启此道具，是否开启？",
                                                    "恭喜您找到了本游戏的隐藏部分！开启此功能可以更换游戏中全部砖块的造型，挑选您喜爱的砖块造型体验完全不同的游戏式样吧！购买后可在选项菜单中选用！只需${mT}元，需发送${sT}条短信，${mC}元/次（不含通信费）就可以开启此式样，是否开启？",},
                                productCodes[] = { {"10600000000000","YX,YOUR_APP_ID,1,YOUR_KEY_1,YOUR_SERVICE_ID"},{"10600000000000","YX,YOUR_APP_ID,2,YOUR_KEY_2,YOUR_SERVICE_ID"},
                            {"10600000000000","YX,YOUR_APP_ID,3,YOUR_KEY_3,YOUR_SERVICE_ID"},{"10600000000000","YX,YOUR_APP_ID,4,YOUR_KEY_4,YOUR_SERVICE_ID"}
                                             },
                                smsCodes =new String[] {"01 01","02 02","03 03","04 17",};
    /**
     * Two tables of ten rows by five ints, passed as is to SmsSender; this class never reads them.
     */
    private static int[][][] itemRules =
	new int[][][] {
            {
		{ 2, 2, 2, 0, 0 },
                { 2, 1, 0, 1, 1 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 3, 3 },
                { 2, 1, 0, 3, 3 },
                { 2, 1, 0, 3, 3 },
            }, 
            {
                { 4, 1, 2, 0, 0 },
                { 2, 1, 0, 1, 1 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 2, 2 },
                { 2, 1, 0, 3, 3 },
                { 2, 1, 0, 3, 3 },
                { 2, 1, 0, 3, 3 }
            }
	};
  /**
   * visible gates update and paint, buyMode chooses buying over using, and linkPending arms
   * openGameUrl.
   */
  private static boolean linkPending,visible,buyMode;
  private static MIDlet midlet;
    private static boolean showHint = false;
    private static int selected;

    private static Font font = Font.getFont( 0, 0, Font.SIZE_SMALL );
            
    public static Image shopImage,itemImage,qqCenterImage,qqCenterSmallImage;
    
    /**
     * The last four int parameters are not read.
     */
    public static void init(  MIDlet midlet1,  int i,  int j,  int k,  int l )
    {
        display = new PurchaseScreen( midlet1,new SmsSender( midlet1,
                         messages,132 ,
                         11 ,"Z600",smsCodes, itemRules,productCodes), -6 , 
                         -7 ,
                         240,320);
        // A failed image load is only printed, and leaves that field null; init still goes on to
        // reset the flags and store the MIDlet.
        try
        {
            shopImage = Image.createImage( "/shop.png" );
            itemImage = Image.createImage( "/item.png" );
            qqCenterImage = Image.createImage( "/qqcenter.png" );
            qqCenterSmallImage = Image.createImage( "/qqcenter_s.png" );
        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }
          visible = false;
          linkPending = false;
          midlet = midlet1;
    }
    
    public static void setLinkPending()
    {
        linkPending = true;
    }
    
    /**
     * Does nothing until setLinkPending has run; then it opens the URL from the QQGameURL
     * application property. The flag is never cleared, so every later call repeats the request.
     */
    public static void openGameUrl()
    {
     if(linkPending){
        try{    
         midlet.platformRequest( midlet.getAppProperty( "QQGameURL"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
     }
    }
    
    /**
     * Each opening starts on the first row with the hint hidden.
     */
    public static void showMenu(  boolean flag )
    {
        buyMode = flag;
        visible = true;
        showHint = false;
        selected = 0;
    }
    
    public static boolean update() {
        if (!visible) {
            return false;
        }
        SoundManager.getInstance().stopBgm();
        if (KeyState.isUpPressed()) {
            selected--;
        }
        if (KeyState.isDownPressed()) {
            selected++;
        }
        // Adding the length before % keeps the index non-negative, since Java's % keeps the sign:
        // Up at 0 gives (-1+5)%5 = 4, and Down at 4 gives (5+5)%5 = 0.
        selected = (selected + itemIds.length) % itemIds.length;

        if (KeyState.isConfirmPressed()) {
            // In buy mode, confirm only starts a purchase for an unbought item. In use mode, a
            // bought item is spawned and an unbought one shows the hint.
            if (buyMode) {
                if (!display.isPurchased(itemIds[selected])) {
                    display.runPurchase(itemIds[selected]);
                }
            } else if (display.isPurchased(itemIds[selected])) {
                // The item appears at the player's centre with its type from itemTypes and slot
                // -1, animated by a new Sprite built from the screen's item animation and image;
                // the menu then closes.
                Sprite2 item = new Item(GameScreen.player.centerX(), GameScreen.player.centerY(), 240, 320, itemTypes[selected], -1);
                Sprite sprite = new Sprite();
                sprite.load(GameUtil.screen.itemAnim);
                sprite.setImage(GameUtil.screen.itemImage);
                item.animator = sprite;
                GameUtil.screen.dropItems.addElement(item);
                visible = false;
                if (!buyMode && GameScreen.getState() != 31) {
                    SoundManager.getInstance().resumeBgm();
                }
            } else {
                showHint = true;
            }
        }
        // The right soft key backs out in two steps: the first press hides the hint, and the next
        // closes the menu, resuming music unless in buy mode or state 31.
        if (KeyState.isRightSoftPressed()) {
            if ( showHint ) {
                showHint = false;
            } else {
                if ( !buyMode && GameScreen.getState() != 31 ) {
                    SoundManager.getInstance().resumeBgm();
                }
                visible = false;
            }
        }
        return true;
    }
    
    public static boolean paint(  Graphics g )
    {
        if ( !visible )
        {
            return false;
        }
        g.setFont( font );

        g.setColor( 0 );

        g.fillRect( 0, 0, 240, 320 );
        if ( !showHint )
        {
                for ( int i = 0; i < itemNames.length; i++ )
                {
                       g.setColor( i == selected ? 0xff0000 : 0xffffff );

                       String s = itemNames[ i ] + "(" + ( !display.isPurchased( itemIds[ i ] ) ? "未开启" : "已开启"  ) + ")";

                       // Rows are centred on x 120, 20 apart around y 160. With five names,
                       // length/2 is 2, so the rows sit at y 120, 140, 160, 180 and 200.
                       g.drawString( ( i == selected ? ">  " + s + "  <" : s ), 120, 160 + ( i - itemNames.length / 2 ) * 20, Graphics.HCENTER | Graphics.TOP );
                }
                   if ( buyMode )
                   {
                            g.setColor( 0xffffff );
                            
                            // The left label appears only for an unbought selection, matching
                            // update, which ignores confirm on bought items in buy mode.
                            g.drawString( !display.isPurchased( itemIds[ selected ] ) ? "开启" : "",0,320,Graphics.LEFT | Graphics.BOTTOM );
                   }
                  else
                  {
 
                            g.setColor( 0xffffff );
                            
                            g.drawString( "使用",0,320 ,Graphics.LEFT | Graphics.BOTTOM );
                                   
                   }
         }else
         {
                  g.setColor( 0xff0000 );
                  
                  g.drawString( "请先在暂停菜单的",120 , 160 ,Graphics.HCENTER | Graphics.BOTTOM );
                  g.drawString( "道具商店中购买后使用",120 , 180 ,Graphics.HCENTER | Graphics.BOTTOM );
                  
         }
         g.setColor( 0xffffff );
         
         // The right label is drawn in every view because the right soft key always acts.
         g.drawString( "返回",240,320,Graphics.RIGHT | Graphics.BOTTOM );
         
         return true;
    }
}
