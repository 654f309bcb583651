/*
 * Adds nothing to AbstractListPlugin; all its behavior is inherited.
 */
package kd.tmc.mon.report.qing;

import kd.bos.list.plugin.AbstractListPlugin;

public class MonLinkQingAnlsFormPlugin extends AbstractListPlugin {
}
