// Replacement for GPUImage's screen blend filter (GPUImageScreenBlendFilter); it works on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Screen blend: the second bitmap lightens the image, as a light leak does. */
public class GPUImageScreenBlendFilter extends GPUImageTwoInputFilter {

    @Override
    int blend(int base, int over) {
        return 255 - (255 - base) * (255 - over) / 255;
    }
}
