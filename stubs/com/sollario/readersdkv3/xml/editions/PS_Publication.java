/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * a publication and its editions.
 */
package com.sollario.readersdkv3.xml.editions;

import java.util.ArrayList;

/**
 * A publication: its guid and its editions, newest first.
 */
public class PS_Publication {
	public String guid;
	public ArrayList<PS_Edition> editions;
}
