// Stand-in for BlurBehind's completion listener (com.blurbehind; not served by any registry): run
// once BlurBehind has taken its snapshot.
package com.blurbehind;

public interface OnBlurCompleteListener {

    void onBlurComplete();
}
