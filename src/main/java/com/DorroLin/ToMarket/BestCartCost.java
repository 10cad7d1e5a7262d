/*
 * An immutable pair of a store name and an item price, set once in the constructor and read
 * through two getters.
 */
package com.DorroLin.ToMarket;

public class BestCartCost {
	private float bestItemPrice;
	private String bestStoreName;

	public BestCartCost(String storeName, float itemPrice)
	{
		this.bestItemPrice = itemPrice;
		this.bestStoreName = storeName;
	}

	public String GetBestStoreName(){
		return bestStoreName;
	}

	public float GetBestItemPrice(){
		return bestItemPrice;
	}

}
