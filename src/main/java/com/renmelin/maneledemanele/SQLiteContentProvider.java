/*
 * Abstract ContentProvider base that only declares a per-thread Boolean holder, giving each thread
 * its own flag value.
 */
package com.renmelin.maneledemanele;

import android.content.ContentProvider;

//////////////////////////////////////////////////////////////////////////////////////
public
abstract
class SQLiteContentProvider extends ContentProvider 
{
    @SuppressWarnings("unused")
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
