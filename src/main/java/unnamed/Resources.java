/*
 * Static helpers that load scripts, INI files, streams, images, sprites and tile maps from
 * application resources, logging failures and returning whatever object was built. getSprite keeps
 * one loaded ActionTarget per key as a template and hands out copies bound to the current map
 * image, clearing the whole cache when free memory is low.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Resources {
    public static boolean enabled = true;
    public static boolean loading = false;
    public static boolean quitting = false;
    public static boolean dirty = false;

    public static IconDrawer iconDrawer;

    public static void initIconDrawer()
    {
        iconDrawer = new IconDrawer();
    }

    public static Action createAction(String path, EventCallback callback)
    {
        return BeginMidlet.loadScript(path, callback);
    }

    public static IniFile loadIni(String path)
    {
        IniFile ini = new IniFile();
        ini.loadResource((new StringBuffer()).append("").append(path).toString());
        return ini;
    }

    public static InputStream openResource(String name)
    {
        // Resolved through String's class, so a name starting with / comes from the resource root
        // and any other name is taken relative to java.lang.
        return name.getClass().getResourceAsStream((new StringBuffer()).append("").append(name).toString());
    }

    public static Image loadImage(Image image, String name)
    {
        System.out.println("name="+name);
        // An image passed in is returned untouched; a failed load returns null.
        if (image == null)
        {
            try
            {
                image = Image.createImage((new StringBuffer()).append("").append(name).toString());
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                System.out.println("error = " + exception.toString());
            }
        }
        
        return image;
    }

    public static ActionTarget loadSprite(String key,
            Image image)
    {
    	// On a load failure the empty sprite is still returned, so callers always get an object.
    	ActionTarget sprite = new ActionTarget(0,0);
            try {
            	sprite.load(key, image);
            } catch (Exception e) {
            	Debug.log("Resource getKSprite wrong sprite : " + key);
            	e.printStackTrace();
            }
        
        return sprite;
    }


   public static Hashtable spriteCache = new Hashtable();
   
    public static ActionTarget getSprite(String key,
    		 String  imageName)
     {
     	 // Below 50 KB of free memory, every cached sprite is dropped before the lookup, and this
     	 // call loads from scratch.
     	 if(Runtime.getRuntime().freeMemory() < 50 * 1024)
     	 {
     		 spriteCache.clear();
     	 }
     	
     	 ActionTarget target = null;
     	 
     	 if(spriteCache.containsKey(key))
     	  {
     		System.out.println("sprite  "+key);
     		    // Each caller gets its own copy of the cached template, rebound to the image that
     		    // MapScene.instance returns for imageName.
     		    target = new ActionTarget(( ActionTarget) spriteCache.get(key));
     		    target.setImage(MapScene.instance.getMapImage(imageName));
     	 	}
     	 else
     	 	{
           	       try {
           	    	   target = new ActionTarget(0,0);
           		 	   target.load(key,MapScene.instance.getMapImage(imageName));
           		 	// The first loaded instance becomes the template and is also the one returned;
           		 	// if load throws, the target is returned without being cached.
           		 	spriteCache.put(key,target);
           	       } catch (Exception e) {
           	         e.printStackTrace();
           	       }
     	 	}
     	 
     	 return target;
     }
     
     public static void removeSprite( ActionTarget target  )
     {
    	 // Removes the entry under target.key only when target itself is one of the cached values.
    	 if(spriteCache.contains(target))
    	 {
    		 spriteCache.remove(target.key);
    	 }
     }
    

    public static TileMap createTileMap(String key,
            ImageBank ibn, Layout ld)
    {
    	TileMap tm = new TileMap();
            try {
            	// The render hook and the object loader are attached before load; if it fails, the
            	// map is returned as built so far.
            	tm.setRenderHook(ibn);
            	tm.setObjectLoader(ld);
            	tm.load(key);
            } catch(Exception e) {
            	Debug.log("Resource getKBGX wrong:" + key);
            	e.printStackTrace();
            }
        return tm;
    }
}
