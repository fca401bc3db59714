/*
 * Keeps a single shared list of offline records, loaded once from preferences under
 * "OFFLINE_LISTOS" on first access and rewritten there whole after each addition.
 */
package sigma2.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SigmaOffline {

	private static SigmaOffline instance;

	private List<HashMap<String, Object>> osOfflineList;

	private SigmaOffline() {
		osOfflineList = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTOS");
		// Nothing stored yet yields null, so start empty.
		if (osOfflineList == null) {
			osOfflineList = new ArrayList<HashMap<String, Object>>();
		}
	}
	
	public static SigmaOffline getInstance() {
		if (instance == null) {
			instance = new SigmaOffline();
		}
		
		return instance;
	}

	public void salvar(HashMap<String, Object> os) {
		osOfflineList.add(os);
		SigmaApplication.prefs.saveOfflineList(osOfflineList,"OFFLINE_LISTOS");
	}

	public List<HashMap<String, Object>> getOsOfflineList() {
		// Returns the live list, so edits through it persist only at the next salvar.
		return osOfflineList;
	}

}
