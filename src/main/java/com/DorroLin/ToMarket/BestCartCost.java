package com.DorroLin.ToMarket;

/**
 * Pairs a store name with an item price, both fixed at construction.
 */
public class BestCartCost {
	private float bestItemPrice;
	private String beststoreName;

	public BestCartCost(String storeName, float itemPrice)
	{
		this.bestItemPrice = itemPrice;
		this.beststoreName = storeName;
	}

	public String GetBestStoreName(){
		return beststoreName;
	}

	public float GetBestItemPrice(){
		return bestItemPrice;
	}

}
