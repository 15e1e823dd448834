import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class MenuItems
{
//----------------------------------------------------------------------------------
//===== MEMBERS ====================================================================
	private static Hashtable menuItems;
	private static int itemCount = 0;
	
	private static GameMidlet midlet = null;

//----------------------------------------------------------------------------------
//===== ------- ====================================================================
	
	public MenuItems()
	{
			
	}
	
	/**
		Reads the menu items from the application properties
		and registers them with the menu.
	*/
	public static void init(GameMidlet parent)
	{
		// A null parent leaves any earlier state untouched and registers nothing.
		if(parent == null) return; 
		midlet = parent;
		// Items are loaded only once; later calls only register the cached items again.
		if(menuItems == null){
			menuItems = new Hashtable();
			itemCount = loadItems();
		}
		
		//-- register items
		registerItems();
	}
	
	private static int loadItems()
	{
		int c = 0;
		// At most five item slots, numbered 0 to 4, are read; missing slots are skipped, not ended
		// on.
		for(c = 0; c < 5; c += 1){
			//-- read a item from application properties
			String itemname = readProperty("menu-item-"+c+"-name");
			String itemlink = readProperty("menu-item-"+c+"-link");
			// An item needs both a name and a link; priority and icon are optional.
			if(itemname != null && itemlink != null){
				//-- register item
				menuItems.put("menu-item-"+c+"-name", itemname);
				menuItems.put("menu-item-"+c+"-link", itemlink);
				
				//-- read menu priority value
				String prio = null;
				if((prio = readProperty("menu-item-"+c+"-prio")) != null){
					menuItems.put("menu-item-"+c+"-prio", prio);
				}
				
				String iconname = null;
				//-- read icon
				if((iconname = readProperty("menu-item-"+c+"-icon")) != null){
					//-- load icon
					try{
						// The icon name is taken as a resource path from the root; a failed load
						// just leaves the item without an icon.
						menuItems.put("menu-item-"+c+"-icon", Image.createImage("/"+iconname));
					}
					catch(Exception e){}//-- go to next
					
				}
			}
		}
		
		// Always returns 5 after the loop, whatever number of items was found, so later loops must
		// check each slot for a link.
		return c;
	}
	
	/**
		Registers the loaded items with the menu
	*/
	private static void registerItems()
	{
		for(int c = 0; c < itemCount; c += 1){
			//-- register only items that have a link
			if(getLink(c) != null){
				int userId = c;
				if(hasIcon(c)){
					// For example, item 2 with an icon gets id 0xff02; getLink masks with 0xff to
					// recover slot 2.
					userId = 0xff00 | c;//-- flag that the item has an icon
				}
				
				if(getPriority(c) != -1){
					//-- place the item at its configured priority
					GameMidlet.addMenuItem(GameMidlet.MENU_MAIN, getPriority(c),
						   getNameValue(c),
						   GameMidlet.ACT_LINK,
						   101,
						   userId);
				}
				else{
					//-- place the item at the end
					GameMidlet.addMenuItem(GameMidlet.MENU_MAIN, GameMidlet.menuData[GameMidlet.MENU_MAIN].length / 4,
						   getNameValue(c),
						   GameMidlet.ACT_LINK,
						   101,
						   userId);
				}
			}
		}
	}
	
	/**
		Returns the link of a menu item.
		@param id menu item id, may carry the icon flag in its upper bits
	*/
	public static String getLink(int id)
	{
		String key = "menu-item-"+(id & 0xff)+"-link";
		return (String)menuItems.get(key);
	}
	
	private static int getNameValue(int id)
	{
		String key = "menu-item-"+id+"-name";
		// The name property must hold a decimal integer, used as a text id; any other value throws
		// NumberFormatException.
		return Integer.valueOf((String)menuItems.get(key)).intValue();
	}
	
	private static boolean hasIcon(int id)
	{
		String key = "menu-item-"+id+"-icon";
		return menuItems.containsKey(key);
	}
	
	public static Image getIcon(int id)
	{
		String key = "menu-item-"+id+"-icon";
		if(menuItems.containsKey(key)){
			return (Image)menuItems.get(key);
		}
		return null;
	}
	
	private static int getPriority(int id)
	{
		String key = "menu-item-"+id+"-prio";
		if(menuItems.containsKey(key)){
			// A priority that is not a decimal integer throws here, during init.
			return Integer.valueOf((String)menuItems.get(key)).intValue();
		}
		return -1;
	}
	
	//-- reading application properties
	private static String readProperty(String name)
	{
		// Empty names and the literal "null" are treated as absent properties.
		if(name == null || name.equals("") || name.equals("null")) return null;
		try{
			return midlet.getAppProperty(name);
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
		Opens the url through a platform request.
		If the platform requires the app to exit first, the app is destroyed.
	*/
	public static void openUrl(String url)
	{
		if(url == null) return;
		
		try {
			// A true result means the platform needs the app to exit before it handles the
			// request.
			if (midlet.platformRequest(url)) {
				midlet.destroyApp(false);
			}
		}
		catch(Exception e){}
	}
}
