// Stand-in for the SmartSockets message (com.smartsockets.TipcMsg): a type number, a destination,
// a user property and an ordered list of typed fields, some named, read through a cursor. The
// next* readers check the field type, so a misread throws TipcException instead of giving garbage.
// write/read put a message on a stream as: int type, int userProp, UTF dest, int nFields, then per
// field byte tag, boolean hasName, [UTF name], value.
package com.smartsockets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TipcMsg
{
    private static final byte STR = 1, INT2 = 2, INT4 = 3, INT8 = 4, REAL8 = 5, CHAR = 6;

    private record Field(byte tag, String name, Object value) { }

    private final TipcMsgType type;
    private final List<Field> fields = new ArrayList<>();
    private int current;
    private int userProp;
    private String dest = "";

    public TipcMsg(int typeNum)
    {
        type = new TipcMsgType(typeNum);
    }

    public TipcMsgType getType() { return type; }
    public String getDest() { return dest; }
    public void setDest(String dest) { this.dest = dest; }
    public int getUserProp() { return userProp; }
    public void setUserProp(int userProp) { this.userProp = userProp; }
    public int getNumFields() { return fields.size(); }

    public void setCurrent(int index) throws TipcException
    {
        if(index < 0 || index > fields.size())
            throw new TipcException("field index " + index + " out of range", 1);
        current = index;
    }

    private Object next(byte tag) throws TipcException
    {
        if(current >= fields.size())
            throw new TipcException("no field left to read", 2);
        Field f = fields.get(current);
        if(f.tag() != tag)
            throw new TipcException("field " + current + " has type " + f.tag() + ", not " + tag, 3);
        current++;
        return f.value();
    }

    public String nextStr() throws TipcException { return (String)next(STR); }
    public short nextInt2() throws TipcException { return (Short)next(INT2); }
    public int nextInt4() throws TipcException { return (Integer)next(INT4); }
    public long nextInt8() throws TipcException { return (Long)next(INT8); }
    public double nextReal8() throws TipcException { return (Double)next(REAL8); }
    public byte nextChar() throws TipcException { return (Byte)next(CHAR); }

    public int getNamedInt4(String name) throws TipcException
    {
        for(Field f : fields)
            if(name.equals(f.name()) && f.tag() == INT4)
                return (Integer)f.value();
        throw new TipcException("no int4 field named " + name, 4);
    }

    public void appendStr(String v) { fields.add(new Field(STR, null, v)); }
    public void appendInt2(short v) { fields.add(new Field(INT2, null, v)); }
    public void appendInt4(int v) { fields.add(new Field(INT4, null, v)); }
    public void appendInt8(long v) { fields.add(new Field(INT8, null, v)); }
    public void appendReal8(double v) { fields.add(new Field(REAL8, null, v)); }
    public void appendChar(byte v) { fields.add(new Field(CHAR, null, v)); }
    public void addNamedInt4(String name, int v) { fields.add(new Field(INT4, name, v)); }

    void write(DataOutputStream out) throws IOException
    {
        out.writeInt(type.getNum());
        out.writeInt(userProp);
        out.writeUTF(dest);
        out.writeInt(fields.size());
        for(Field f : fields)
        {
            out.writeByte(f.tag());
            out.writeBoolean(f.name() != null);
            if(f.name() != null)
                out.writeUTF(f.name());
            switch(f.tag())
            {
            case STR: out.writeUTF((String)f.value()); break;
            case INT2: out.writeShort((Short)f.value()); break;
            case INT4: out.writeInt((Integer)f.value()); break;
            case INT8: out.writeLong((Long)f.value()); break;
            case REAL8: out.writeDouble((Double)f.value()); break;
            default: out.writeByte((Byte)f.value()); break;
            }
        }
    }

    static TipcMsg read(DataInputStream in) throws IOException
    {
        TipcMsg msg = new TipcMsg(in.readInt());
        msg.userProp = in.readInt();
        msg.dest = in.readUTF();
        for(int n = in.readInt(); n > 0; n--)
        {
            byte tag = in.readByte();
            String name = in.readBoolean() ? in.readUTF() : null;
            Object value;
            switch(tag)
            {
            case STR: value = in.readUTF(); break;
            case INT2: value = in.readShort(); break;
            case INT4: value = in.readInt(); break;
            case INT8: value = in.readLong(); break;
            case REAL8: value = in.readDouble(); break;
            case CHAR: value = in.readByte(); break;
            default: throw new IOException("unknown field type " + tag);
            }
            msg.fields.add(new Field(tag, name, value));
        }
        return msg;
    }
}
