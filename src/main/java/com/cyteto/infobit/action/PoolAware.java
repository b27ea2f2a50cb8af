package com.cyteto.infobit.action;

import com.cyteto.infobit.InfobitPool;

/**
 * Objects that are aware of a connection pool.
 * 
 */
public interface PoolAware
{

	public InfobitPool getPool();
	
}
