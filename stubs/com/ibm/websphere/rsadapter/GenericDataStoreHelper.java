// Stands in for the application server's com.ibm.websphere.rsadapter.GenericDataStoreHelper
// (not on any registry); it holds only what WebsphereDataStoreHelper calls.
package com.ibm.websphere.rsadapter;

import java.util.Properties;

public class GenericDataStoreHelper
{
	protected Properties configProps;

	public GenericDataStoreHelper(Properties configProps)
	{
		this.configProps = configProps;
	}
}
