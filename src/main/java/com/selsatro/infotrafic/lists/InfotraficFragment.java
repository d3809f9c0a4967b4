package com.selsatro.infotrafic.lists;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

/**
 * 
 * Classe mère des fragments de la navigation
 * 
 */
public abstract class InfotraficFragment extends Fragment {
	
	protected ListView listView;
	
	protected String title;

	public InfotraficFragment() {
		// getTitle returns "Title" until a subclass sets title.
		this.title = "Title";
	}

	/**
	 * Getter sur <code>title</code>
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	public abstract void refresh();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}     

}
