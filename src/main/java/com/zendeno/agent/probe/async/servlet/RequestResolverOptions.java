/*
 * Holds the settings that control whether request URLs are split and which resolver script kind
 * applies, and moves them between XML, a map, equality and hashing. splitType selects one of two
 * resolver keys: the servlet script key for SCRIPT_SERVLET and the generic key for every other
 * type. A key is enabled only when splitType is its own script type, so under PATH neither key is
 * enabled. Reading checks two attribute names for splitting and two for split type, and the named
 * key wins over the other. Writing emits only split and splitType. After a servlet resolver
 * compiles, a jakarta translation of its class file is written next to it.
 */
package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.actions.TriggerUtil;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.ScriptContext;

import java.io.File;
import java.io.IOException;

/**
 * Options for request URL splitting and request resolver scripts.
 */
public class RequestResolverOptions extends ProbeOptions {
  private static final String FULL_QUERY_KEY = "fullQuery";
  private static final String SPLIT_KEY = "split";
  private static final String SPLIT_TYPE_KEY = "splitType";
  private static final String REQUEST_RESOLVERS_KEY = "requestResolvers";
  private static final String GENERIC_RESOLVERS_KEY = "genericResolvers";
  private static final ResolutionType DEFAULT_SPLIT_TYPE = ResolutionType.PATH;
  private static final boolean DEFAULT_SPLIT = true;
  private static final boolean DEFAULT_FULL_QUERY = false;

  private static final String CLASS_SUFFIX = ".class";

  /**
   * The resolver key used for the given split type.
   */
  public static String getResolverKey(ResolutionType splitType) {
    // Every type other than SCRIPT_SERVLET, PATH included, maps to the generic resolvers key.
    return splitType == ResolutionType.SCRIPT_SERVLET ? REQUEST_RESOLVERS_KEY : GENERIC_RESOLVERS_KEY;
  }

  private boolean fullQueryEnabled = DEFAULT_FULL_QUERY;
  private boolean urlSplitting = DEFAULT_SPLIT;
  private ResolutionType splitType = DEFAULT_SPLIT_TYPE;

  public boolean isUrlSplitting() {
    return urlSplitting;
  }

  public void setUrlSplitting(boolean urlSplitting) {
    this.urlSplitting = urlSplitting;
  }

  public ResolutionType getSplitType() {
    return splitType;
  }

  public void setSplitType(ResolutionType splitType) {
    this.splitType = splitType;
  }

  public boolean isFullQuery() {
    return fullQueryEnabled;
  }

  public void setFullQuery(boolean fullQueryEnabled) {
    this.fullQueryEnabled = fullQueryEnabled;
  }

  public String[] getResolverNames() {
    // Looks up the scripts under the key for the current split type, so changing splitType changes
    // which names are returned.
    return getResolverScripts(getResolverKey(splitType));
  }

  @Override
  public void read(XMLElement xml) throws IOException {
    super.read(xml);
    // Both names are read with the current value as fallback, so "split" overrides "urlSplitting"
    // when both are present, and the field stays unchanged when neither is.
    urlSplitting = xml.getBooleanAttribute("urlSplitting", urlSplitting);
    urlSplitting = xml.getBooleanAttribute(SPLIT_KEY, urlSplitting);
    // When neither attribute names a known key or alias, fromKey returns the current splitType;
    // for example, "2" yields SCRIPT_SERVLET through its alias.
    splitType = ResolutionType.fromKey(
        xml.getStringAttribute(SPLIT_TYPE_KEY, xml.getStringAttribute("splittingResolution", "")), splitType);
    fullQueryEnabled = xml.getBooleanAttribute(FULL_QUERY_KEY, fullQueryEnabled);
  }

  @Override
  public void readFromMap(Object map) {
    // Applies the same precedence as read: split over urlSplitting, and splitType over
    // splittingResolution.
    urlSplitting = getBoolean(map, "urlSplitting", urlSplitting);
    urlSplitting = getBoolean(map, SPLIT_KEY, urlSplitting);
    splitType = ResolutionType.fromKey(getString(map, SPLIT_TYPE_KEY, getString(map, "splittingResolution", "")), splitType);
    fullQueryEnabled = getBoolean(map, FULL_QUERY_KEY, fullQueryEnabled);
  }

  @Override
  public void writeToMap(Object map) {
    // Only split and splitType are written, and readFromMap prefers these names when reading them
    // back.
    putBoolean(map, SPLIT_KEY, urlSplitting, DEFAULT_SPLIT);
    putString(map, SPLIT_TYPE_KEY, splitType.getKey(), DEFAULT_SPLIT_TYPE.getKey());
    putBoolean(map, FULL_QUERY_KEY, fullQueryEnabled, DEFAULT_FULL_QUERY);
  }

  @Override
  protected boolean equalValues(ProbeOptions options) {
    // The cast requires a RequestResolverOptions argument; any other type throws
    // ClassCastException.
    RequestResolverOptions other = (RequestResolverOptions)options;
    if(urlSplitting != other.urlSplitting) return false;
    if(splitType != other.splitType) return false;
    if(fullQueryEnabled != other.fullQueryEnabled) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields that equalValues compares, so equal options hash alike; enum
    // hashCode is identity-based, so the value can differ between JVM runs.
    int result = splitType.hashCode();
    result = 31 * result + (urlSplitting ? 1 : 0);
    result = 31 * result + (fullQueryEnabled ? 1 : 0);
    return result;
  }

  @Override
  public String[] getResolverKeys() {
    return new String[]{REQUEST_RESOLVERS_KEY, GENERIC_RESOLVERS_KEY};
  }

  @Override
  public String[] getParameterTypes(String resolverName) {
    if(REQUEST_RESOLVERS_KEY.equals(resolverName)) {
      // Servlet resolvers name the servlet request type in its javax form.
      return new String[]{ScriptContext.class.getName(), "javax.servlet.http.HttpServletRequest"};
    } else {
      // Generic resolvers use ZendeNo's own request API, so no compile classpath is needed.
      return new String[]{ScriptContext.class.getName(), HttpRequest.class.getName()};
    }
  }

  @Override
  public String[] getParameterNames(String resolverName) {
    if(REQUEST_RESOLVERS_KEY.equals(resolverName)) {
      return new String[]{"scriptContext", "servletRequest"};
    } else {
      return new String[]{"scriptContext", "httpRequest"};
    }
  }

  @Override
  public Class getResultType(String resolverName) {
    return String.class;
  }

  @Override
  public Class getScriptType(String resolverName) {
    return RequestResolverScript.class;
  }

  @Override
  public String getResolverDescription(String resolverName) {
    if(REQUEST_RESOLVERS_KEY.equals(resolverName)) {
      return "for servlet containers. Scripts are written against javax.servlet and translated to jakarta automatically at the bytecode level, no servlet API compile classpath is needed.";
    }
    else if(GENERIC_RESOLVERS_KEY.equals(resolverName)) {
      return "works on any supported server. The HttpRequest parameter is ZendeNo's own API (getRequestURI, getQueryString, getMethod, getHeader), no compile classpath is needed.";
    }
    return null;
  }

  @Override
  public boolean isResolverEnabled(String resolverName) {
    // Only the resolver matching the active split type is enabled.
    if(REQUEST_RESOLVERS_KEY.equals(resolverName)) {
      return splitType == ResolutionType.SCRIPT_SERVLET;
    } else if(GENERIC_RESOLVERS_KEY.equals(resolverName)) {
      return splitType == ResolutionType.SCRIPT_GENERIC;
    }
    // Any other name falls back to the base class rule.
    return super.isResolverEnabled(resolverName);
  }

  @Override
  public void processCompiledScript(String resolverName, String fileNameRoot, File targetDirectory) throws IOException {
    // Write a jakarta translation of the compiled servlet resolver as <name>_Jakarta.class.
    if(REQUEST_RESOLVERS_KEY.equals(resolverName) && splitType == ResolutionType.SCRIPT_SERVLET) {
      // Nothing is written unless the compiled class file exists; for example, root Foo needs
      // Foo.class in targetDirectory.
      File resolverClass = new File(targetDirectory, fileNameRoot + CLASS_SUFFIX);
      if(resolverClass.isFile()) {
        byte[] jakarta = JakartaTranslator.translate(TriggerUtil.readFile(resolverClass));
        TriggerUtil.writeFile(new File(targetDirectory, fileNameRoot + "_Jakarta" + CLASS_SUFFIX), jakarta);
      }
    }
  }
}
