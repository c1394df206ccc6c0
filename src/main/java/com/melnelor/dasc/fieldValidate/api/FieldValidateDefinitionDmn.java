package com.melnelor.dasc.fieldValidate.api;

/**
 * Checks an entity's field values against its field definitions before it is saved.
 */
public interface FieldValidateDefinitionDmn {

    /**
     * Refuses, with a BusinessException naming the entity and the field, the first field whose
     * value does not meet its definition.
     */
    void validate(Object entity, String entityName);
}
