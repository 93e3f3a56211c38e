/*
 * Re-exports the shared CRL updater under this package, adding nothing to it.
 */
package it.lanvilia.pa.kernel.ds.main;

public class CrlUpdater extends it.lanvilia.pa.digitalsignature.civilia.civiliaopen.CrlUpdater {
}
