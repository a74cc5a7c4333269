package com.alibaba.ververica.connectors.jdbc.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.constraints.UniqueConstraint;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * The serializable parts of a {@link TableSchema} that a sink needs: field names, types, getters
 * and the primary key, with a way to extract a row's key.
 */
public class TableSchemaCache implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] fieldNames;
    private final DataType[] fieldDataTypes;
    private final RowData.FieldGetter[] fieldGetters;
    /** Null when the schema has no primary key. */
    private final List<String> pkFields;
    private final DataType[] primaryKeyFieldDataTypes;
    private final RowData.FieldGetter[] primaryKeyGetters;
    private final RowDataSerializer primaryKeySerializer;

    public TableSchemaCache(TableSchema tableSchema) {
        this.fieldNames = tableSchema.getFieldNames();
        this.fieldDataTypes = tableSchema.getFieldDataTypes();
        this.fieldGetters = new RowData.FieldGetter[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fieldGetters[i] = RowData.createFieldGetter(fieldDataTypes[i].getLogicalType(), i);
        }

        this.pkFields =
                tableSchema
                        .getPrimaryKey()
                        .map(UniqueConstraint::getColumns)
                        .map(ArrayList::new)
                        .orElse(null);
        int keySize = pkFields == null ? 0 : pkFields.size();
        this.primaryKeyFieldDataTypes = new DataType[keySize];
        this.primaryKeyGetters = new RowData.FieldGetter[keySize];
        List<String> names = Arrays.asList(fieldNames);
        for (int i = 0; i < keySize; i++) {
            int index = names.indexOf(pkFields.get(i));
            primaryKeyFieldDataTypes[i] = fieldDataTypes[index];
            primaryKeyGetters[i] = fieldGetters[index];
        }
        this.primaryKeySerializer =
                new RowDataSerializer(
                        Arrays.stream(primaryKeyFieldDataTypes)
                                .map(DataType::getLogicalType)
                                .toArray(LogicalType[]::new));
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public DataType[] getFieldDataTypes() {
        return fieldDataTypes;
    }

    public RowData.FieldGetter[] getFieldGetters() {
        return fieldGetters;
    }

    public List<String> getPkFields() {
        return pkFields;
    }

    public DataType[] getPrimaryKeyFieldDataTypes() {
        return primaryKeyFieldDataTypes;
    }

    /**
     * Returns the row's key fields, in key order, as a copied row of kind INSERT, so keys with
     * equal values are equal whatever the row's kind and do not change when the input row is
     * reused.
     */
    public RowData getPrimaryKey(RowData row) {
        GenericRowData key = new GenericRowData(primaryKeyGetters.length);
        for (int i = 0; i < primaryKeyGetters.length; i++) {
            key.setField(i, primaryKeyGetters[i].getFieldOrNull(row));
        }
        return primaryKeySerializer.copy(key);
    }
}
