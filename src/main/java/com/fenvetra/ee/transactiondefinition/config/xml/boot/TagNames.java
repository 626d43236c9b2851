/*
 * Holds the XML element names used to write and read the transaction-definition configuration;
 * classes implement the interface to use the constants without qualifying them. The match-rule
 * generator and parser both write and read the enabled, priority, ruleId and excluded children of
 * a rule element by these names. A value here is therefore part of the stored format: if it
 * changes, documents written with the old name are no longer found by it, and their fields fall
 * back to the parser's defaults.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.boot;

/**
 * As interface fields, every constant here is implicitly public, static and final.
 */
public interface TagNames {

	String NAME = "name";
	String ID = "id";

	String VALUE = "value";
	String TYPE = "type";

	String BUSINESS_TRANSACTIONS = "business-transactions";
	String USER_DEFINED_BUSINESS_TRANSACTIONS = "user-defined-business-transactions";
	String BUSINESS_TRANSACTIONS_TIMESTAMP = "business-transactions-timestamp";
	String INVALID_BUSINESS_TRANSACTIONS = "invalid-business-transactions";
	/**
	 * When this child is absent, the parser reads the rule as enabled (true).
	 */
	String ENABLED = "enabled";
	
	/**
	 * When this child is absent, the parser reads a priority of 0.
	 */
	String PRIORITY = "priority";
	/**
	 * toXML leaves this child out when the id renders as NULL, while writeCommon always writes it,
	 * so a parsed rule may see either no element or the literal text "null".
	 */
	String RULE_ID = "ruleId";
	/**
	 * Compared with String.valueOf(rule.getRuleId()), which gives exactly this text when the id is
	 * null.
	 */
	String NULL = "null"; //Null value in XML.
	String EXCLUDES = "excludes";
	String EXCLUDE = "exclude";
	/**
	 * When this child is absent, the parser reads the rule as not excluded (false).
	 */
	String EXCLUDED = "excluded";

	String CUSTOM = "custom";
	String TRANSACTION = "transaction";
	String TRANSACTIONS = "transactions";
	String LOGS = "logs";
	String TRANSACTION_GROUP = "transaction-group";
	String THREAD_TASKS = "thread-tasks";
	String ENTRY_POINT_TYPE = "entry-point-type";
	String DISCOVERED_BT_LIMIT = "discovered-bt-limit";
	String CLASS_NAME = "class-name";
	String METHOD_NAME = "method-name";

	String STARTS_WITH = "startswith";
	String ENDS_WITH = "endswith";
	String CONTAINS = "contains";
	String EQUALS = "equals";
	String REGEX = "regex";
	String INLIST = "inlist";
	String INVERSE = "inverse";

	String FILTER_TYPE = "filter-type";
	String FILTER_VALUE = "filter-value";
	String REGEX_GROUPS = "regex-groups";

	String PARAMETER_CHECK_FOR_EXISTENCE = "check-for-existence";
	String PARAMETER_COMPARE_VALUE = "compare-value";
	String PARAMETER_CHECK_FOR_NON_EXISTENCE = "check-for-non-existence";

	String FULLY_QUALIFIED_CLASS_NAME = "fully-qualified-class-name";
	String SIMPLE_CLASS_NAME = "simple-class-name";
	String MATCH_TYPE = "match-type";
	String AUTO = "auto";

	String AUTOMATIC_TRANSACTION_DISCOVERY = "automatic-transaction-discovery";
	String DISCOVERY_RESOLUTION = "resolution";
	String NAMING_SCHEME = "naming-scheme";

	String PROPERTIES = "properties";
	String PROPERTY = "property";

	String XML_PAYLOAD = "xml-payload";
	String EVALUATION_TYPE = "evaluation-type";
	String X_PATH_CONFIG = "x-path-config";
	String X_PATH_EXPRESSION = "x-path-expression";
	String OPTIONAL= "optional";
	String XML_JAVA_BINDING_CONFIG= "xml-java-binding-config";
	String BINDING_CLASS_NAME = "binding-class-name" ;
	String BINDING_CLASS_GETTER ="binding-class-getter" ;

	String GENERIC_METHOD_CONFIG= "generic-method-config";
	String METHOD_CONFIG = "method-config";
	String PARAM_INDEX ="param-index";
	String PARAM_LENGTH ="param-length";
	String PARAM_GETTER ="param-getter";
	String RETURN_TYPE ="return-type";
	String USER_DEFINED_NAME ="user-defined-name";
	String OPERATION = "operation";

	String OPERATION_CONFIG = "operation-config";

	String INSTANCE_GATHERER_TYPE ="instance";
	String PARAM_GATHERER_TYPE ="param";

	String GETTER_METHODS_CONFIG ="getter-chain";

	String FIELD_NAME_CONFIG ="field-name";

	String STOP_AGENT_REPORTING = "stop-agent-from-reporting";
	String MAX_METRIC_NAME_LENGTH = "max-metric-name-length";
	String HAS_AGENT_DEPLOYER_CONFIG ="has-agent-deployer-config";

	String DEPLOYER_ENV_NAME ="deployer-env-name";
	

	String SERVICE_END_POINTS = "service-end-points";
	String SERVICE_END_POINT = "service-end-point";
	String SERVICE_END_POINTS_TIMESTAMP = "service-end-points-timestamp";
	String SERVICE_END_POINT_MATCH_CONFIGURATIONS = "service-end-points-configurations";
	String ENTITY_ID = "entity-id";
	String ENTITY_TYPE = "entity-type";

	// hot spot implementation.
	String HOTSPOT_CONFIGURATION = "hspot-config";
	String HOTSPOT_CONFIGURATION_TIMESTAMP = "hspot-config-timestamp";
}
