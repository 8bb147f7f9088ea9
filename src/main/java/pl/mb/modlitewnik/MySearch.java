/*
 * Handles a search request whose action string is the search word: for each entry of
 * R.array.o_lang the resource array m1, m2 and so on at the same position is scanned, and every
 * item whose text before the first "@" contains the word is collected into lista, preceded once by
 * "!" plus that language's name. A language with no such array is skipped but still advances id.
 */
package pl.mb.modlitewnik;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

public class MySearch extends IntentService {


	public MySearch() {
		super("Modlitewnik searcher");		
	}	
	
	ArrayList<String> lista=null;

	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("Szukam");
				
		String word = intent.getAction();

		if (lista==null)
			lista=new ArrayList<String>();
		else
			lista.clear();
		
		String[] lang=getResources().getStringArray(R.array.o_lang);
		
		int id=1;
		for(String l:lang){
			int m=getResources().getIdentifier("m"+id, "array", getPackageName());
			if (m==0){
				id++; continue;
			}
			
			String[] mod=getResources().getStringArray(m);
			
			boolean ado=false;
			for (String p:mod){
				
				String[] n=p.split("@");
				
				// Case-sensitive substring match.
				if (n[0].indexOf(word) != -1){
					if (!ado){
						lista.add("!"+l);
						ado=true;							
					}										
					lista.add(p);
					System.out.println(p);
				}			
			}
			id++;
		}										
		System.out.println("Koniec");
	}
	
}
