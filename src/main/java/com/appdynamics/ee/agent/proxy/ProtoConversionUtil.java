package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.PhpErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conversions between the PHP agents' protobufs and the agent's own types.
 */
public class ProtoConversionUtil {

    /**
     * The backend of a PHP exit call: its type (null for a type the agent has none of, such as
     * EXIT_CUSTOM), display name and identifying properties in the agent's order.
     */
    public static ExitCallInfo constructExitCallInfo(PHPAgentProtobufs.ExitCallInfo pExitCallInfo) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (PHPAgentProtobufs.NameValue property : pExitCallInfo.getIdentifyingPropertiesList()) {
            properties.put(property.getName(), property.getValue());
        }
        TransactionExitPointType type = null;
        EPType.ExitPointType pType = EPType.ExitPointType.valueOf(pExitCallInfo.getExitPointType());
        if (pType != null) {
            switch (pType) {
                case EXIT_HTTP: type = TransactionExitPointType.HTTP; break;
                case EXIT_DB: type = TransactionExitPointType.DB; break;
                case EXIT_CACHE: type = TransactionExitPointType.CACHE; break;
                case EXIT_RABBITMQ: type = TransactionExitPointType.RABBITMQ; break;
                case EXIT_WEBSERVICE: type = TransactionExitPointType.WEB_SERVICE; break;
                default: break;
            }
        }
        return new ExitCallInfo(type, pExitCallInfo.getDisplayName(), properties);
    }

    /**
     * A PHP script's path as a call element shows it: its file name, e.g. /var/www/cart.php: cart.php.
     */
    public static String getFormattedFileName(String fileName) {
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    /**
     * The PHP error config: the threshold by name; none when the controller gives none.
     */
    public static PHPAgentProtobufs.ErrorConfig.Builder constructPHPErrorConfig(PhpErrorConfiguration phpErrorConfig) {
        PHPAgentProtobufs.ErrorConfig.Builder builder = PHPAgentProtobufs.ErrorConfig.newBuilder();
        if (phpErrorConfig.getErrorThreshold() != null) {
            builder.setPhpErrorThreshold(PHPAgentProtobufs.Error.PhpErrorThreshold.valueOf(phpErrorConfig.getErrorThreshold()));
        }
        return builder;
    }
}
