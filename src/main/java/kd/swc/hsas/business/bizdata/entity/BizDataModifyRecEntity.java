/*
 * Carries one business data modification between callers and
 * BizDataModifyRecHelper.saveBizDataModifyRec. That method copies every field into the
 * hsas_bizdatamodifyrec column of the same name in lower case, then adds the modifier and modify
 * time itself.
 */
package kd.swc.hsas.business.bizdata.entity;

/** One modification record of business data, saved as a hsas_bizdatamodifyrec row. */
public class BizDataModifyRecEntity {

    /**
     * Saved as the salaryfile column. Like every long field here, it is 0 when never set.
     */
    private long salaryFileId;
    private String bizDataNum;
    /**
     * Saved as the bizitem column.
     */
    private long bizItemId;
    /**
     * Saved as the bizitemgroup column.
     */
    private long bizItemGroupId;
    /**
     * Saved as updatefield. It is kept as text, together with the before and after values below,
     * whatever type the field has.
     */
    private String updateField;
    private String beforeUpdate;
    private String afterUpdate;
    private String description;
    /**
     * Saved as the datasources column.
     */
    private String dataSources;
    /**
     * Saved as the operate column.
     */
    private String operate;
    /**
     * Saved as the dataid column.
     */
    private long dataId;
    /**
     * Saved as the modeltype column.
     */
    private String modelType;

    public long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public String getBizDataNum() {
        return bizDataNum;
    }

    public void setBizDataNum(String bizDataNum) {
        this.bizDataNum = bizDataNum;
    }

    public long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public long getBizItemGroupId() {
        return bizItemGroupId;
    }

    public void setBizItemGroupId(long bizItemGroupId) {
        this.bizItemGroupId = bizItemGroupId;
    }

    public String getUpdateField() {
        return updateField;
    }

    public void setUpdateField(String updateField) {
        this.updateField = updateField;
    }

    public String getBeforeUpdate() {
        return beforeUpdate;
    }

    public void setBeforeUpdate(String beforeUpdate) {
        this.beforeUpdate = beforeUpdate;
    }

    public String getAfterUpdate() {
        return afterUpdate;
    }

    public void setAfterUpdate(String afterUpdate) {
        this.afterUpdate = afterUpdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataSources() {
        return dataSources;
    }

    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
