// Replacement for GPUImage's filter base (GPUImageFilter) under its real name; filters work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** A filter: this base leaves the image as it is. */
public class GPUImageFilter extends b {
}
