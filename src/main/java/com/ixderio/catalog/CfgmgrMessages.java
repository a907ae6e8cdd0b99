/*
 * Declares the ConfigMgr catalog, whose id CFG prefixes every qualified id, and the messages filed
 * under it as shared constants. Each Message keeps its catalog, its id and a fixed Log severity.
 * Its text is looked up by id in the CfgmgrMessages bundle each time it is read, and the id itself
 * is shown when the bundle or key is missing. Formatting fills the {0}, {1} placeholders from the
 * arguments.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The ConfigMgr message catalog; its texts are in CfgmgrMessages.properties.
 */
public final class CfgmgrMessages
{
	/**
	 * Must come before every Message below: static fields initialize in textual order, so a
	 * Message declared above would hold a null catalog. Changing CFG renames every qualified id,
	 * and because Catalog equality rests on the id, the messages would no longer equal ones built
	 * with the old id.
	 */
	public static final Catalog CATALOG = new Catalog("ConfigMgr", "CFG", "com.ixderio.catalog.CfgmgrMessages");

	/**
	 * The id must match the bundle key exactly, or the raw id is shown as the text with no error.
	 * Here getQualifiedId gives CFG-ACERVATE_ERROR and textWithId gives [CFG-ACERVATE_ERROR]
	 * followed by the text.
	 */
	public static final Message ACERVATE_ERROR = new Message(CATALOG, "ACERVATE_ERROR", Log.ERROR);
	/**
	 * The _OPERATION messages and CHANGES_SUMMARY are INFO, unlike the failures listed with them.
	 * Severity is set only here, since Message has no setter.
	 */
	public static final Message ADD_OPERATION = new Message(CATALOG, "ADD_OPERATION", Log.INFO);
	public static final Message CALLBACK_FAILED = new Message(CATALOG, "CALLBACK_FAILED", Log.ERROR);
	/**
	 * The one WARNING in this catalog. Message equality ignores severity, so changing it leaves
	 * equals and hashCode as they are.
	 */
	public static final Message CANNOT_ACCESS_FIELD = new Message(CATALOG, "CANNOT_ACCESS_FIELD", Log.WARNING);
	public static final Message CANNOT_DELETE_OBJECT_IN_USE = new Message(CATALOG, "CANNOT_DELETE_OBJECT_IN_USE", Log.ERROR);
	public static final Message CANNOT_RESTORE_FIELDS = new Message(CATALOG, "CANNOT_RESTORE_FIELDS", Log.ERROR);
	public static final Message CHANGES_SUMMARY = new Message(CATALOG, "CHANGES_SUMMARY", Log.INFO);
	public static final Message CHANGE_OPERATION = new Message(CATALOG, "CHANGE_OPERATION", Log.INFO);
	public static final Message CLASS_MISMATCH = new Message(CATALOG, "CLASS_MISMATCH", Log.ERROR);
	public static final Message CREATE_OPERATION = new Message(CATALOG, "CREATE_OPERATION", Log.INFO);
	public static final Message DB_VERSION_MISMATCH = new Message(CATALOG, "DB_VERSION_MISMATCH", Log.ERROR);
	public static final Message DEBUG_MODE_ERROR = new Message(CATALOG, "DEBUG_MODE_ERROR", Log.ERROR);
	public static final Message DELETE_OPERATION = new Message(CATALOG, "DELETE_OPERATION", Log.INFO);
	public static final Message DENY_GROUP_MOD = new Message(CATALOG, "DENY_GROUP_MOD", Log.ERROR);
	public static final Message DENY_OWNER_MOD = new Message(CATALOG, "DENY_OWNER_MOD", Log.ERROR);
	public static final Message FIELD_CONSTRAINTS_VIOLATION = new Message(CATALOG, "FIELD_CONSTRAINTS_VIOLATION", Log.ERROR);
	public static final Message IDOBJECT_CANNOT_BE_MATCH_ANY = new Message(CATALOG, "IDOBJECT_CANNOT_BE_MATCH_ANY", Log.ERROR);
	public static final Message INTERN_FAILED = new Message(CATALOG, "INTERN_FAILED", Log.ERROR);
	public static final Message KEYID_NOT_FOUND = new Message(CATALOG, "KEYID_NOT_FOUND", Log.ERROR);
	public static final Message LEAF_BD_DESIGN_CONFIGMGR = new Message(CATALOG, "LEAF_BD_DESIGN_CONFIGMGR", Log.ERROR);
	public static final Message MUST_BE_IN_ROLE = new Message(CATALOG, "MUST_BE_IN_ROLE", Log.ERROR);
	public static final Message OPERATION_DENIED = new Message(CATALOG, "OPERATION_DENIED", Log.ERROR);
	public static final Message OPERATION_DENIED_ON_FIELD = new Message(CATALOG, "OPERATION_DENIED_ON_FIELD", Log.ERROR);
	public static final Message READ_OPERATION = new Message(CATALOG, "READ_OPERATION", Log.INFO);
	public static final Message REMOVE_OPERATION = new Message(CATALOG, "REMOVE_OPERATION", Log.INFO);
	public static final Message SET_NOT_PERMITTED = new Message(CATALOG, "SET_NOT_PERMITTED", Log.ERROR);
	/**
	 * When called with arguments, formatText first doubles single quotes in the bundle text so
	 * apostrophes print literally instead of opening a MessageFormat quoted section. With null or
	 * no arguments it returns the raw text unformatted.
	 */
	public static final Message VAL_CONTAINS = new Message(CATALOG, "VAL_CONTAINS", Log.ERROR);
	public static final Message VAL_DOES_NOT_END_IN_ENDSTR = new Message(CATALOG, "VAL_DOES_NOT_END_IN_ENDSTR", Log.ERROR);
	public static final Message VAL_EQUALS = new Message(CATALOG, "VAL_EQUALS", Log.ERROR);
	public static final Message VAL_INSTANCE_OF = new Message(CATALOG, "VAL_INSTANCE_OF", Log.ERROR);
	public static final Message VAL_INVALID_CHARS = new Message(CATALOG, "VAL_INVALID_CHARS", Log.ERROR);
	public static final Message VAL_INVALID_CHARS_JAVASYM = new Message(CATALOG, "VAL_INVALID_CHARS_JAVASYM", Log.ERROR);
	public static final Message VAL_INVALID_EMAIL = new Message(CATALOG, "VAL_INVALID_EMAIL", Log.ERROR);
	public static final Message VAL_INVALID_EMAIL_LIST = new Message(CATALOG, "VAL_INVALID_EMAIL_LIST", Log.ERROR);
	public static final Message VAL_INVALID_HTTP_URL = new Message(CATALOG, "VAL_INVALID_HTTP_URL", Log.ERROR);
	public static final Message VAL_INVALID_ID = new Message(CATALOG, "VAL_INVALID_ID", Log.ERROR);
	public static final Message VAL_INVALID_TYPE_FOR_CONFIG_MGR = new Message(CATALOG, "VAL_INVALID_TYPE_FOR_CONFIG_MGR", Log.ERROR);
	public static final Message VAL_INVALID_URL = new Message(CATALOG, "VAL_INVALID_URL", Log.ERROR);
	public static final Message VAL_INVALID_VERSION_NUMBER = new Message(CATALOG, "VAL_INVALID_VERSION_NUMBER", Log.ERROR);
	public static final Message VAL_MUST_BE_INTEGER = new Message(CATALOG, "VAL_MUST_BE_INTEGER", Log.ERROR);
	/**
	 * VAL_NEED_A_VALUE and VAL_NO_VALUE are separate keys. Because equals compares id and catalog,
	 * they never compare equal, even if their texts match.
	 */
	public static final Message VAL_NEED_A_VALUE = new Message(CATALOG, "VAL_NEED_A_VALUE", Log.ERROR);
	public static final Message VAL_NODIGITFIRST = new Message(CATALOG, "VAL_NODIGITFIRST", Log.ERROR);
	public static final Message VAL_NOT_FALSE = new Message(CATALOG, "VAL_NOT_FALSE", Log.ERROR);
	public static final Message VAL_NOT_INSTANCE_OF = new Message(CATALOG, "VAL_NOT_INSTANCE_OF", Log.ERROR);
	public static final Message VAL_NOT_TRUE = new Message(CATALOG, "VAL_NOT_TRUE", Log.ERROR);
	public static final Message VAL_NO_VALUE = new Message(CATALOG, "VAL_NO_VALUE", Log.ERROR);
	public static final Message VAL_ONE_OF = new Message(CATALOG, "VAL_ONE_OF", Log.ERROR);
	public static final Message VAL_VALUE_GREATER_THAN = new Message(CATALOG, "VAL_VALUE_GREATER_THAN", Log.ERROR);
	public static final Message VAL_VALUE_LESS_THAN = new Message(CATALOG, "VAL_VALUE_LESS_THAN", Log.ERROR);
	public static final Message VECTOR_ADD_AND_REMOVE = new Message(CATALOG, "VECTOR_ADD_AND_REMOVE", Log.ERROR);
	public static final Message VECTOR_ITEM_NULL = new Message(CATALOG, "VECTOR_ITEM_NULL", Log.ERROR);
	public static final Message VECTOR_ITEM_OF_WRONG_CLASS = new Message(CATALOG, "VECTOR_ITEM_OF_WRONG_CLASS", Log.ERROR);
	/**
	 * The k-prefixed ids keep their mixed case as bundle keys, so this one qualifies as
	 * CFG-kAccessControl.
	 */
	public static final Message kAccessControl = new Message(CATALOG, "kAccessControl", Log.ERROR);
	public static final Message kBDIsLeaf = new Message(CATALOG, "kBDIsLeaf", Log.ERROR);
	public static final Message kCacheProxyFailed = new Message(CATALOG, "kCacheProxyFailed", Log.ERROR);
	public static final Message kFieldInfoError = new Message(CATALOG, "kFieldInfoError", Log.ERROR);
	public static final Message kFieldNotFound = new Message(CATALOG, "kFieldNotFound", Log.ERROR);
	public static final Message kFindBadExpr = new Message(CATALOG, "kFindBadExpr", Log.ERROR);
	public static final Message kFindFailed = new Message(CATALOG, "kFindFailed", Log.ERROR);
	/**
	 * hashCode uses only the id, so a message with this id in another catalog shares its hash but
	 * is not equal.
	 */
	public static final Message kSerializeFailed = new Message(CATALOG, "kSerializeFailed", Log.ERROR);

	/**
	 * Private so the class only holds constants and is never instantiated.
	 */
	private CfgmgrMessages() {}
}
