/*
 * Adapts this driver to WebSphere's GenericDataStoreHelper, passing configuration properties to
 * the superclass and reporting which optional data store features the driver supports.
 */
package com.zallevia.jsql;

import com.ibm.websphere.rsadapter.DataStoreHelperMetaData;
import com.ibm.websphere.rsadapter.GenericDataStoreHelper;

import java.util.Properties;

public class WebsphereDataStoreHelper
extends GenericDataStoreHelper
{
	public WebsphereDataStoreHelper(Properties configProps)
	{
		super(configProps);
	}

	public DataStoreHelperMetaData getMetaData()
	{
		DataStoreHelperMetaData metaData = new DataStoreHelperMetaData();
		// Catalog support is the only feature switched on; every other flag set below is false.
		metaData.setGetCatalogSupport(true);
        metaData.setExtendedForUpdateSupport(false);
        metaData.setGetTypeMapSupport(false);
        metaData.setKerberosSupport(false);
        metaData.setMultiplePartitionDBSupport(false);
        metaData.setReadOnlySupport(false);
        metaData.setSelectForUpdateSupport(false);
        
		return metaData;
	}
    
}
