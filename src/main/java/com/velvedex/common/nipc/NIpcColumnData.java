/*
 * Mutable holder of three column attributes, with getters, setters and a copy constructor; the
 * no-argument constructor leaves name null and both ints 0 until set.
 */
package com.velvedex.common.nipc;

/**
 * Column descriptor from a describe message: name, NIpc data type code and display size.
 */
public class NIpcColumnData
{

    private String name;
    private int dataType;
    private int columnSize;

    public NIpcColumnData()
    {
    }

    /**
     * Copies all three fields, so later setter calls on either object do not change the other.
     */
    public NIpcColumnData(NIpcColumnData other)
    {
        name = other.name;
        dataType = other.dataType;
        columnSize = other.columnSize;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public int getColumnSize()
    {
        return columnSize;
    }

    public void setColumnSize(int columnSize)
    {
        this.columnSize = columnSize;
    }
}
