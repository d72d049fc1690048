/*
 * Holds a flat float array with the number of floats per vertex.
 */
package me.sgx.engine.mesh;

public record MeshBuffer(float[] data, int dimensions) {
}
