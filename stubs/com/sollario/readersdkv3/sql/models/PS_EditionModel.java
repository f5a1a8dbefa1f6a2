/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * a row of the editions database.
 */
package com.sollario.readersdkv3.sql.models;

/**
 * A stored edition. download_state: 0 = queued, 2 = downloading, 4 = downloaded.
 */
public class PS_EditionModel {
	public String guid;
	public String pubGuid;
	public String pubName;
	public String name;
	public String date;
	public int pageCount;
	public int download_state;
}
