/*
 * Per-column metadata record whose fields are package-private with no methods, so other classes in
 * the package fill and read them directly without any validation.
 */
package com.zallevia.jsql;

import java.io.Serializable;

public class CRSColumnMetaData
    implements Serializable
{
    /**
     * Meta data columns
     */
      boolean caseSensitive;
      boolean isNullable;
      boolean	signed;
      boolean	readOnly;
      String catalogName;
      String columnName;
      String columnTypeName;
      String columnLabel;
      String tableName;
      String schemaName;
      boolean	writable;
      int precision;
      int scale;
      int nullability;
      int displaySize;
      int columnType;
}
