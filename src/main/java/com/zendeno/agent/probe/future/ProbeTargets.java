/*
 * Runtime-retained, inherited container grouping several ProbeTarget entries on one class.
 */
package com.zendeno.agent.probe.future;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ProbeTargets {

    ProbeTarget[] targets();
}
