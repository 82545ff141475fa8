/*
 * Answers every d_2 passed to a by returning produceNewData.f(exception). The continuation is
 * ignored, and the function is fixed at construction.
 */
package S;

import R.d_2;
import R.e_2;

import p6.l_2;

import q6.r_2;

public final class b_2 implements e_2 {
    private final l_2 produceNewData;

    public b_2(l_2 produceNewData) {
        r_2.g(produceNewData, "produceNewData");
        this.produceNewData = produceNewData;
    }

    @Override
    public Object a(d_2 exception, g6.d_2 continuation) {
        return produceNewData.f(exception);
    }
}
