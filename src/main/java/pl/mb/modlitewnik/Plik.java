/*
 * Reads and writes prayer text files in external storage, only while it is mounted. save writes
 * one string to modlitewnik/modlitewnik.txt. saveMoje exports the prayers of group 1 to
 * prayers/prayers.txt as a PRAYER_BOOK header followed by PRAYER, NAME:, DESC: and body lines, and
 * loadMoje reads that same file back, replacing the group's prayers. getFile supplies that path to
 * both and creates its directory on the way.
 */
package pl.mb.modlitewnik;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Plik {
	
	public static boolean sdMonted(){
		// Only a writable mount counts; with a read-only card, save and saveMoje return false,
		// getFile returns null and loadMoje does nothing.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static boolean save(String t){
		if (sdMonted()){
			File sd = Environment.getExternalStorageDirectory();
			
			File dir = new File (sd, "modlitewnik");
			if (!dir.exists())
				dir.mkdirs();
			
			File file = new File (dir, "modlitewnik.txt");	    
						    
		    OutputStreamWriter fos = null;
		    
		    try {
		    	// No charset is given, so the platform default encoding is used, unlike the UTF-8
		    	// of the prayer export.
		    	fos = new OutputStreamWriter(new FileOutputStream(file));				
				fos.write(t);			    
				// The finally block still closes the writer before true is returned; a failed
				// close is only printed and true stands.
				return true;
		    } catch (Exception e) {
		        e.printStackTrace();
		    } finally {
		        if (fos != null) {
		            try {
						fos.close();
					} catch (IOException e) {						
						e.printStackTrace();
					}
		        }
		    }
		}
		
		return false;
	}
	
	public static File getFile(){
		if (sdMonted()){
			File sd = Environment.getExternalStorageDirectory();
			
			File dir = new File (sd, "prayers");
			if (!dir.exists())
				dir.mkdirs();
			
			return new File (dir, "prayers.txt");
		}
		
		return null;
	}
	
	public static boolean saveMoje(Context c,Modlitwy ms){
		// With no group 1 after Modlitwy.load(), or no storage, nothing is written and false comes
		// back.
		Modlitwy.load();
		GrupaModlitw g=Modlitwy.get(1);
		if (g==null)
			return false;
		
		File f=getFile();
		
		if (f==null)
			return false;

		OutputStreamWriter fos = null;
		
		try {
			fos = new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
			fos.write("PRAYER_BOOK\r\n");
			
			for (Modlitwa m:g.lista){
				fos.write("PRAYER\r\n");
				
				fos.write("NAME:"+m.naz+"\r\n");
				fos.write("DESC:"+m.opis+"\r\n");																
				
				String tresc=AMainList.getTrescModlitwy(c, m.id, false);
				
				// Body newlines become CRLF. loadMoje strips the \r and the closing line end again.
				fos.write(tresc.replaceAll("\n", "\r\n") + "\r\n");				
			}
			
			Toast.makeText(c, c.getString(R.string.save_execute)+" "+f.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }

		return true;
	}
	
	public static void loadMoje(Context context){
		File file=getFile();
		if (file!=null && file.exists()){
			// The group's existing prayers are deleted through dane and the list emptied before
			// reading, so the file replaces rather than merges.
			GrupaModlitw group=Modlitwy.getGrupaByMyID(1L);
			
			for (Modlitwa p:group.lista){
				Modlitwy.getInstance().dane.delModlitwa(p.id, group.id);
			}
			
			group.lista.clear();
			
			BufferedReader in = null;
		    try {
		    	in = new BufferedReader(new InputStreamReader (new FileInputStream(file),"UTF-8"));
		        String line;
		        // A first line without PRAYER_BOOK leaves the group empty and skips update().
		        if (in.readLine().contains("PRAYER_BOOK")){
			        StringBuilder buf = null;
			        Modlitwa cur=null;
			        // ord numbers prayers in file order: the first PRAYER gets 0, and each later
			        // marker stores the finished prayer, raises ord and gives the new one 1, 2 and
			        // so on.
			        int ord=0;
			        
		            while ((line = in.readLine()) != null) {
		            	// Lines are tested as a PRAYER marker first, then NAME:, then DESC:, and
		            	// anything else is body text.
		            	if (line.equals("PRAYER")){
		            		if (cur!=null){
		            			// Example: body lines "a" and "b" collect as "a\nb\n"; the regex
		            			// drops only the final newline, giving "a\nb".
		            			Modlitwy.getInstance().dane.addNew(cur, group.id, buf.toString().replaceAll("\r", "").replaceFirst("\n\\z", ""));
		            			group.lista.add(cur);
		            			ord++;
		            		}
		            		                					            			
		            		cur=new Modlitwa(null,null, null);	            					            					            			
		            		cur.id=-1;
		            		cur.myid=-1;
		            		cur.ord=ord;
		            		cur.user=true;
		            			            		
		            		buf = new StringBuilder();
		            	}	            		
		            	else if (line.startsWith("NAME:"))
		            		cur.naz=line.substring(5);	            	
		            	else if (line.startsWith("DESC:"))
		            		cur.opis=line.substring(5);	
		            	else
		            		buf.append(line + "\n");
		            }
		            
		            // The last prayer has no following PRAYER marker, so it is stored here.
		            if (cur!=null){		            		            	
		            	Modlitwy.getInstance().dane.addNew(cur, group.id, buf.toString().replaceAll("\r", "").replaceFirst("\n\\z", ""));
		            	group.lista.add(cur);
		            }
		            
		            Modlitwy.getInstance().update();		            	            
		        }
	            
		    } catch (Exception e) {
		        e.printStackTrace();
		    } finally {
		        if (in != null) {
		            try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}		            
		        }
		    }				
		}
	}
	
}
