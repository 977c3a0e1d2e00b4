/*
 * Implements the XA transaction identifier by storing a format id, global transaction id and
 * branch qualifier and returning each unchanged.
 */
package com.zallevia.jsql;

import javax.transaction.xa.Xid;

class XidImpl implements Xid
{

    protected int formatId;
    protected byte[] globalTransactionId;
    protected byte[] branchQualifier;

    /**
     * The arrays are stored as given, so later changes by the caller show through the getters.
     */
    public XidImpl(int formatId, byte[] gid, byte[] bid)
    {
        this.formatId = formatId;
        this.globalTransactionId = gid;
        this.branchQualifier = bid;
    }


    public byte[] getGlobalTransactionId()
    {
        return globalTransactionId;
    }



    public byte[] getBranchQualifier()
    {
        return branchQualifier;
    }



    public int getFormatId()
    {
        return formatId;
    }
}
