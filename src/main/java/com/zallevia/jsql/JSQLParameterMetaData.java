package com.zallevia.jsql;

import java.sql.ParameterMetaData;
import java.sql.Types;

/**
 * Describes the parameters of a prepared or callable statement from what was bound to them.
 * A parameter not set yet is reported as VARCHAR.
 */
public class JSQLParameterMetaData implements ParameterMetaData
{
    private JSQLPreparedStatement statement;

    public JSQLParameterMetaData(JSQLPreparedStatement stmt, String sql)
    {
        statement = stmt;
    }

    private Parameter getParam(int param) throws JSQLException
    {
        if (statement.params == null || param < 1 || param > statement.params.length)
            JSQLException.makeFromDriverError(statement.jdbcConnection, null,
                    "ParameterMetaData Index out of range:" + param, "07009", false);
        return statement.params[param - 1];
    }

    public int getParameterCount() throws JSQLException
    {
        return statement.params == null ? 0 : statement.params.length;
    }

    public int isNullable(int param) throws JSQLException
    {
        getParam(param);
        return parameterNullableUnknown;
    }

    public boolean isSigned(int param) throws JSQLException
    {
        switch (getParameterType(param)) {
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    public int getPrecision(int param) throws JSQLException
    {
        Parameter p = getParam(param);
        return p.bigDecimalValue == null ? 0 : p.bigDecimalValue.precision();
    }

    public int getScale(int param) throws JSQLException
    {
        Parameter p = getParam(param);
        return p.bigDecimalValue == null ? 0 : p.bigDecimalValue.scale();
    }

    public int getParameterType(int param) throws JSQLException
    {
        Parameter p = getParam(param);
        if (p.nType == 999)
            return p.bOut ? p.registeredOutputType : Types.VARCHAR;
        return p.nType;
    }

    public String getParameterTypeName(int param) throws JSQLException
    {
        return DataTypes.dataTypeNameFromJDBCType(getParameterType(param));
    }

    public String getParameterClassName(int param) throws JSQLException
    {
        return DataTypes.classNameFromJDBCType(getParameterType(param));
    }

    public int getParameterMode(int param) throws JSQLException
    {
        Parameter p = getParam(param);
        if (!p.bOut)
            return parameterModeIn;
        return p.nType == 999 ? parameterModeOut : parameterModeInOut;
    }

    public <T> T unwrap(Class<T> iface) throws JSQLException
    {
        if (!iface.isInstance(this))
            statement.jdbcConnection.unsupported();
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }
}
