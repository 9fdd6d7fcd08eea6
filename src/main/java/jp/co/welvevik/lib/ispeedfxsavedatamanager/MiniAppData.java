/*
 * Saved mini app settings: three currency pair slots and an update interval, read through getters
 * that return each slot's pair code.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import java.io.Serializable;

public class MiniAppData implements Serializable {
	private static final long serialVersionUID = 1L;

	private CurrencyPairValue currencyPair1;
	private CurrencyPairValue currencyPair2;
	private CurrencyPairValue currencyPair3;
	// 更新間隔
	private long updateInterval;
	
	MiniAppData() {
	}

	// 通貨ペア1.
	public String getCurrencyPair1() {
		// An unset slot is null, so this call throws NullPointerException instead of returning
		// null; the same holds for the other two slots.
		return currencyPair1.getPairCode();
	}

	// 通貨ペア2.
	public String getCurrencyPair2() {
		return currencyPair2.getPairCode();
	}

	// 通貨ペア3.
	public String getCurrencyPair3() {
		return currencyPair3.getPairCode();
	}
	
	// 更新間隔.
	public long getUpdateInterval() {
        return updateInterval;
	}
	
	/**
	 * Inner class, so each instance is tied to an enclosing MiniAppData.
	 */
	class CurrencyPairValue implements Serializable {
	    private static final long serialVersionUID = 1L;

	    private String pairCode;
	    private String uniqueName;
	    private String currencyPairInfo;
	    private volatile String currencyPairInfoList;

	    CurrencyPairValue() {
	    }
	    
	    
	    public String getPairCode() {
	    	return pairCode;
	    }
	}

}
