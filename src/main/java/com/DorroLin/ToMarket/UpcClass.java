/*
 * Runnable that fetches data for a UPC, splits a reply of the form unit||description into the
 * public fields, and then sends itself to the handler as the message object.
 */
package com.DorroLin.ToMarket;

import android.os.Handler;
import android.os.Message;

public class UpcClass implements Runnable {
    private Handler messageHandler;
	public String upc;
    public String unit = "";
    public String description = "";
	
	public UpcClass(String upc, Handler messageHandler) {
		this.upc = upc;
		this.messageHandler = messageHandler;
	}

	
	public void run() {

	
		String upcData = new NetworkUtilities().getUpcData(upc);
		
		if (upcData != null) {
				try { 
				if (upcData.indexOf("||") > -1) {
					String[] parts = upcData.split("\\|\\|");
					
					unit = parts[0];
					description = parts[1];
				}
				} catch (Exception e) {
					
				}
			
			}
		// Sent even if the fetch or split fails, leaving unit and description empty.
		Message m = Message.obtain();
		m.obj = this;
		messageHandler.sendMessage(m);

	}
 }
