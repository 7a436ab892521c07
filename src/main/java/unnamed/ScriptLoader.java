/*
 * Parses a compiled script's tables from a binary stream and creates Action runners configured
 * from them. load reads the resource directly, or hands off to loadFromBytes while useScriptBundle
 * is set; loadFromBytes finds the bytes inside a .rc archive chosen from the path. Both readers
 * parse the same layout: source names, text entries, a mode int, labels, strings and named byte
 * bundles, with each list prefixed by its count. After parsing, each source name is passed to
 * Preloader.findOrCreateScript as "/name.s". runnerCount goes up in createRunner and down in
 * releaseRunner.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 脚本加载器
 */
public class ScriptLoader {
   private InputStream input;
   private DataInputStream data;
   private int runnerCount = 0;

   public String scriptPath;
   public int id;
   public int baseFlags;

   public int getRunnerCount() {
      return this.runnerCount;
   }
   
   public void setRunnerCount(int count) {
      runnerCount = count;
   }

   public void releaseRunner() {
      this.runnerCount--;
   }

   public String[] sourceNames;
   /**
    * texts and entries are allocated together from one count, so they share length and index.
    */
   public LazyText[] texts;
   public SaveSlot[] entries;
   public int mode;
   public String[] labels;
   public String[] strings;
   public ScriptBundle[] bundles;
   /**
    * Defaults to true, so load normally hands off to loadFromBytes at once and skips its own
    * direct read.
    */
   public static boolean useScriptBundle = true;

   /**
    * 打开一个脚本文件
    * @param path
    * 文件路径
    */
   public void load(String path) {
	   if( useScriptBundle ){ loadFromBytes( path ); return; }
      this.scriptPath = path;
      try {

         input = getClass().getResourceAsStream(path);
		 data = new DataInputStream(input);
		 if ( data == null ) {
			 Debug.log("脚本"+path+"没有找到");
			 return;
		 }
         // Each list starts with a big-endian int count (DataInputStream format), followed by that
         // many items; here the items are UTF strings.
         int size = data.readInt();
         sourceNames = new String[ size ];
         for (int i = 0; i < sourceNames.length; i++)
         {
        	 sourceNames[i] = data.readUTF();
        	 System.out.println("eeeeeeeeeeeeeeeeeeeeeee ="+sourceNames[i]);
         }

         size = data.readInt();
         texts = new LazyText[size];
         // Each entry reads a UTF text and then an int count; the matching LazyText is created
         // blank.
         entries = new SaveSlot[size];
         
         for (int i = 0; i < texts.length; i++) {
            texts[i] = new LazyText();
            entries[i] = new SaveSlot( this );
            entries[i].text = data.readUTF();
            entries[i].count = data.readInt();
         }
         
         this.mode = data.readInt();

         size = data.readInt();
         labels = new String[ size ];
         for (int i = 0; i < labels.length; i++) {
            labels[i] = data.readUTF();
         }
         
         size = data.readInt();
         strings = new String[ size ];
         for (int i = 0; i < strings.length; i++) {
            strings[i] = data.readUTF();
         }
         
         size = data.readInt();
         bundles = new ScriptBundle[ size ];
         for (int i = 0; i < bundles.length; i++) {
            bundles[i] = new ScriptBundle();
            bundles[i].name = data.readUTF();
            bundles[i].index = data.readInt();
            // size is reused here. Each bundle is a UTF name, an int index, an int chunk count,
            // and then for each chunk an int length followed by that many bytes.
            size = data.readInt();
            bundles[i].data = new byte[ size ][];
            for (int j = 0; j < bundles[i].data.length; j++) {
               size = data.readInt();
               bundles[i].data[j] = new byte[ size ];
               for (int k = 0; k < bundles[i].data[j].length; k++){
                  bundles[i].data[j][k] = data.readByte();
               }
            }
         }
         
         if ( input != null ) input.close();
         
         data = null;
         input = null;
		 
      } catch (Exception ex) {
         ex.printStackTrace();
      }

	  // Runs after parsing whether or not an exception was caught; for example, a source name
	  // "battle" preloads "/battle.s".
	  int count = sourceNames.length;
      for ( int i = 0; i < count; i++ ) {
          Preloader.findOrCreateScript( "/" + sourceNames[i] + ".s");
      }
   }

   /**
    * Copies path and baseFlags before init() and mode after it, so the script's mode replaces
    * whatever init leaves in that field.
    */
   public Action createRunner(EventCallback api) {
      Action runner;
      this.runnerCount++;
      runner = new Action(api);
      runner.scriptPath = this.scriptPath;
      runner.baseFlags = this.baseFlags;
      runner.init();
      runner.mode = this.mode;
      return runner;
   }

   public int findBundleIndex(String name) {
      for (int i = 0, len = bundles.length; i < len; i++) {
         // Returns the first bundle whose name is equal, or -1 if none matches.
         if (bundles[i].name.equals(name)) return i;
      }
      return -1;
   }

   public int getEntryValue(String text) {
      for (int i = 0, len = entries.length; i < len; i++) {
         // Returns the count of the first entry with equal text, or -1 if none matches.
         if (entries[i].text.equals(text)) return entries[i].count;
      }
      return -1;
   }

   public void loadFromBytes(String path) {
	   System.out.println( " obj " + path );
      this.scriptPath = path;
      String scriptPath = path;
      InputStream input1 = null;
      try 
      {
         try
         {
    	  //读取脚本
    	  int indexT = path.indexOf('/', 1);
    	  String rcPackPath;
    	  ResourceArchive archive = null;
    	  if( indexT == -1 ) //脚本包
    		  rcPackPath = "/ss.rc";
    	  else
    	  {
    		  // Paths starting with "/map" take the archive name from output[1] and drop the first
    		  // four characters from the entry name, so "/map/a.s" is looked up as "/a.s". Other
    		  // nested paths use output[0], and an output[0] of "role" forces "/ss.rc".
    		  String[] output = MathUtil.split( path, '/');
    		  if( path.startsWith("/map") ){
    			  rcPackPath = "/" + output[1] + ".rc";
    			  scriptPath = path.substring( 4, path.length() );
    		  }
    		  else
    			  rcPackPath = "/" + output[0] + ".rc";
    		  
    		  if( output[0].equals("role") )
    			  rcPackPath = "/ss.rc";
    	  }

          try 
          {
        	  System.out.println( " rcPackName " + rcPackPath );
        	  // A failure to open is swallowed and leaves archive null, which skips the read below
        	  // and leaves input1 null.
        	  archive = ResourceArchive.open( rcPackPath );
          
          }
          catch ( Exception ex )
          {
          }

          if( archive != null )
          {
        	  System.out.println( scriptPath );
        	  byte[] bytes = archive.readEntry( scriptPath );
        	  if ( bytes != null ) 	System.out.println( "ScriptName:" + scriptPath );
        	  if ( bytes != null ) 	System.out.println( bytes.length );
        	  
              // The stream wraps the returned byte array, so the archive can be closed before
              // parsing starts.
              input1 = new ByteArrayInputStream( bytes );
              archive.close(); 
          }
         }
         catch ( Exception ex )
         {
            ex.printStackTrace();
            // An exception during the archive lookup returns at once, so neither parsing nor
            // preloading happens.
            return;
         }
		 data = new DataInputStream(input1);
		 if ( data == null ) {
			 System.out.println("脚本"+scriptPath+"没有找到");
			 return;
		 }

		 //读取编译好的脚本信息
         int size = data.readInt();
         sourceNames = new String[ size ];
         for (int i = 0; i < sourceNames.length; i++)
        	 sourceNames[i] = data.readUTF();

         size = data.readInt();
         texts = new LazyText[size];
         entries = new SaveSlot[size];
         for (int i = 0; i < texts.length; i++) {
            texts[i] = new LazyText();
            entries[i] = new SaveSlot( this );
            entries[i].text = data.readUTF();
            entries[i].count = data.readInt();
         }
         
         this.mode = data.readInt();

         size = data.readInt();
         labels = new String[ size ];
         for (int i = 0; i < labels.length; i++) {
            labels[i] = data.readUTF();
         }
         
         size = data.readInt();
         strings = new String[ size ];
         for (int i = 0; i < strings.length; i++) {
            strings[i] = data.readUTF();
         }
         
         size = data.readInt();
         bundles = new ScriptBundle[ size ];
         for (int i = 0; i < bundles.length; i++) {
            bundles[i] = new ScriptBundle();
            bundles[i].name = data.readUTF();
            bundles[i].index = data.readInt();
            size = data.readInt();
            bundles[i].data = new byte[ size ][];
            for (int j = 0; j < bundles[i].data.length; j++) {
               size = data.readInt();
               bundles[i].data[j] = new byte[ size ];
               for (int k = 0; k < bundles[i].data[j].length; k++){
                  bundles[i].data[j][k] = data.readByte();
               }
            }
         }
         
         if ( input1 != null ) input1.close();
         
         data = null;
         input1 = null;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

	  int count = sourceNames.length;
      for ( int i = 0; i < count; i++ ) {
          Preloader.findOrCreateScript( "/" + sourceNames[i] + ".s");
      }
   }

}
