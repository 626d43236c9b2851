package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class URINamingScheme
        extends AServletNamingScheme {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.URINamingScheme");


    /**
     * A URI is ignored only when it has at least minLength characters and contains the string.
     */
    static class IgnoreContainedString {
        int minLength;
        String stringContainedInURI;


        IgnoreContainedString(int minLength, String stringContainedInURI) {
            this.minLength = minLength;
            this.stringContainedInURI = stringContainedInURI;
        }
    }

    private static String[] EMPTY_STRING_ARRAY = new String[0];
    private static String[] IGNORED_FILE_EXTENSIONS = EMPTY_STRING_ARRAY;
    private static String[] IGNORED_URIS = EMPTY_STRING_ARRAY;
    private static IgnoreContainedString[] IGNORED_URIS_CONTAINING_STRINGS = new IgnoreContainedString[0];

    static {
        // Sets give no fixed order, but matching stops at any hit, so order does not change the
        // result.
        Set<String> ignoredExtensions = new HashSet<String>();
        ignoredExtensions.add(".gif");
        ignoredExtensions.add(".js");
        ignoredExtensions.add(".ico");
        ignoredExtensions.add(".css");
        ignoredExtensions.add(".jpg");
        ignoredExtensions.add(".png");
        ignoredExtensions.add(".jpeg");
        ignoredExtensions.add(".svg");
        ignoredExtensions.add(".eot");
        ignoredExtensions.add(".ttf");
        ignoredExtensions.add(".woff");
        ignoredExtensions.add(".woff2");
        IGNORED_FILE_EXTENSIONS = (String[]) CollectionHelper.collectionToArray(
                ignoredExtensions, new String[ignoredExtensions.size()]);

        Set<String> ignoredURIs = new HashSet<String>();
        ignoredURIs.add("/bea_wls_deployment_internal/");
        ignoredURIs.add("/bea_wls_cluster_internal/");
        IGNORED_URIS = (String[]) CollectionHelper.collectionToArray(
                ignoredURIs, new String[ignoredURIs.size()]);

        Set<IgnoreContainedString> ignoredURIsContainingStrings = new HashSet<IgnoreContainedString>();
        ignoredURIsContainingStrings.add(new IgnoreContainedString(43, ";jsessionid="));
        IGNORED_URIS_CONTAINING_STRINGS = (IgnoreContainedString[]) CollectionHelper.collectionToArray(
                ignoredURIsContainingStrings, new IgnoreContainedString[ignoredURIsContainingStrings.size()]);
    }


    private final ErrorMonitor errorMonitor;
    private final URIPrefixNamingScheme uriPrefixNamingScheme;
    private final AgentProperties agentProperties;

    public static final String URI_LENGTH = "uri-length";
    public static final String SEGMENT_LENGTH = "segment-length";


    public URINamingScheme() {
        this(TransactionMonitoringService.getTransactionMonitor());
    }

    public URINamingScheme(ITransactionMonitor txMonitor) {
        this(txMonitor, AgentProperties.getInstance());
    }

    public URINamingScheme(ITransactionMonitor txMonitor, AgentProperties agentProperties) {
        // A null monitor leaves errorMonitor null, which turns off error page matching.
        this.errorMonitor = (txMonitor == null ? null : txMonitor.getErrorMonitor());
        this.agentProperties = agentProperties;
        this.uriPrefixNamingScheme = new URIPrefixNamingScheme(txMonitor, agentProperties);
    }


    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        // The payload must be a ServletRequest or the cast throws.
        ServletRequest servletRequest = (ServletRequest) matchPointPayload;
        return getName(servletRequest, servletRequest.getUri(), properties);
    }

    private String getName(ServletRequest servletRequest, String uri, Map<String, String> properties) {

        if (StringOperations.isEmpty(uri))
            return null;

        // Filtering runs before the error page check, so static resources and ignored paths never
        // report errors here.
        if (filterContent(uri))
            return null;

        // The error page check is skipped on .NET. A match reports the error as a side effect and
        // leaves the request unnamed.
        if (!agentProperties.isDotNet() &&
                checkIfUriMatchErrorPage(uri)) {
            return null;
        }

        // Missing properties, or a missing uri-length or segment-length, all fall back to the
        // prefix scheme with default handling.
        if ((properties == null) || properties.isEmpty()) {
            return this.uriPrefixNamingScheme.getSuffix(servletRequest, uri, true, properties, null);
        }

        String scheme = properties.get(URI_LENGTH);
        if (StringOperations.isEmpty(scheme)) {
            return this.uriPrefixNamingScheme.getSuffix(servletRequest, uri, true, properties, null);
        }
        String segment = properties.get(SEGMENT_LENGTH);
        if (StringOperations.isEmpty(segment)) {
            return this.uriPrefixNamingScheme.getSuffix(servletRequest, uri, true, properties, null);
        }

        try {
            int noOfSegments = Integer.parseInt(segment);
            // A segment length of zero names the transaction by the whole URI and skips the prefix
            // scheme's suffix lookup entirely.
            if (noOfSegments == 0) {
                return uri;
            }
            ADBoolean shouldDeferIdentification = new ADBoolean(false);
            String prefix = null;
            if (scheme.equals(URISegmentSchemeHelper.getName(URISegmentScheme.FIRST_N_SEGMENTS))) {
                prefix = StringOperations.getFirstNSegmentName(uri, noOfSegments);
            } else if (scheme.equals(URISegmentSchemeHelper.getName(URISegmentScheme.LAST_N_SEGMENTS))) {
                prefix = StringOperations.getLastNSegmentName(uri, noOfSegments);
            }
            // The prefix stays null when the uri-length value names neither the first-N nor the
            // last-N scheme.
            String suffix = this.uriPrefixNamingScheme.getSuffix(servletRequest, prefix, false, properties, shouldDeferIdentification);
            if (suffix != null) {
                return suffix;
            } else if (shouldDeferIdentification.get()) {
                return null;
            } else {
                return prefix;
            }
        } catch (Exception e) {
            logger.warn("Exception while matching segment in URI Naming scheme for uri >" + uri + "<, properties >" + properties, e);
            return uri;
        }

    }


    public boolean checkIfUriMatchErrorPage(String uri) {

        if (errorMonitor != null) {

            long btId = getBTIdHere();
            ErrorPageConfig[] errorPageConfigs = getErrorPageConfigs(btId);
            if ((errorPageConfigs != null) && (errorPageConfigs.length > 0)) {
                for (ErrorPageConfig errorPageConfig : errorPageConfigs) {
                    if ((errorPageConfig != null) && errorPageConfig.isMatch(uri)) {
                        IErrorObject errorObject = ErrorObjectFactory.getErrorObject(errorPageConfig, uri, -1L);
                        if (errorObject != null) {
                            errorMonitor.reportError(errorObject);
                            // Stops at the first config that both matches and yields an error
                            // object. A matching config whose error object is null does not end
                            // the search.
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private ErrorPageConfig[] getErrorPageConfigs(long btId) {

        Map<Long, ErrorPageConfig[]> entityErrorPageConfigs = errorMonitor.getEntityErrorPageConfigs().get();
        // Per-transaction error pages replace the global list rather than adding to it. An id of
        // -1 uses the global list unless that key is present.
        if ((entityErrorPageConfigs != null) && (entityErrorPageConfigs.containsKey(Long.valueOf(btId)))) {
            return entityErrorPageConfigs.get(Long.valueOf(btId));
        }
        return errorMonitor.getErrorPages();
    }

    private long getBTIdHere() {
        // Reads the current transaction from the service-wide monitor, not from the monitor given
        // to the constructor.
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        return getBusinessTransactionId(ctc);
    }

    private static long getBusinessTransactionId(ICurrentTransactionContext ctc) {
        // -1 stands for no transaction id.
        long btId = -1L;

        if (ctc == null) {
            return btId;
        }

        if (ctc.getTransaction() != null) btId = ctc.getTransaction().getId();
        // The original context is consulted only when the current one gave no id.
        if ((btId == -1L) && (ctc.getOriginalCTC() != null) && (ctc.getOriginalCTC().getTransaction() != null))
            btId = ctc.getOriginalCTC().getTransaction().getId();
        return btId;
    }

    public boolean filterContent(String uri) {

        for (String extn : IGNORED_FILE_EXTENSIONS) {
            // The .NET flag is passed through to the suffix and prefix matching.
            if (StringRegexOperations.endsWith(uri, extn, agentProperties.isDotNet()))
                return true;
        }
        for (String ignoreURI : IGNORED_URIS) {
            if (StringRegexOperations.startsWith(uri, ignoreURI, agentProperties.isDotNet())) {
                return true;
            }
        }

        for (IgnoreContainedString nextToIgnore : IGNORED_URIS_CONTAINING_STRINGS) {
            // The session-id marker counts only on URIs of at least 43 characters; shorter URIs
            // containing it are still named.
            if ((uri.length() >= nextToIgnore.minLength)
                    && (uri.indexOf(nextToIgnore.stringContainedInURI) >= 0)) {
                return true;
            }

        }

        return false;
    }

}
