// Replacement for GPUImage's screen blend filter (GPUImageScreenBlendFilter) under the name the screens call; it works on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Screen blend: the second bitmap lightens the image, as a light leak does. */
public class e extends g {

    @Override
    int blend(int base, int over) {
        return 255 - (255 - base) * (255 - over) / 255;
    }
}
