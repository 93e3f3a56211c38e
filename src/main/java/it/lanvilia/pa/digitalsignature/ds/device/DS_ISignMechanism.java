/*
 * Marker type for the mechanism argument of DS_ISession.signData, with no members.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_ISignMechanism {
}
