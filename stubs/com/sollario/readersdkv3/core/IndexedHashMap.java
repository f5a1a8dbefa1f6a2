/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the map the editions database answers with.
 */
package com.sollario.readersdkv3.core;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were put.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {
}
