/*
 * Singleton serializer for s_2 values under the descriptor name
 * kotlinx.serialization.json.JsonPrimitive. Decoding reads one whole element and accepts only an
 * s_2. Encoding sends an o_2 through p_2.a and anything else, cast to l_2, through m_2.a.
 */
package R6;

import q6.H_2;

public final class t_2 implements M6.b_2 {
    public static final t_2 a = new t_2();
    private static final O6.f_2 b = O6.i_2.d("kotlinx.serialization.json.JsonPrimitive", O6.e_2.i_2.a, new O6.f_2[0],
            null, 8, null);

    private t_2() {
    }

    @Override
    public O6.f_2 a() {
        return b;
    }

    @Override
    public void e(P6.f_2 encoder, Object value) {
        g(encoder, (s_2) value);
    }

    @Override
    public s_2 c(P6.e_2 decoder) {
        q6.r_2.g(decoder, "decoder");
        g_2 element = j_2.d(decoder).k();
        // Any other element kind ends decoding with an exception that names its runtime class.
        if (!(element instanceof s_2)) {
            throw S6.q_2.e(-1, q6.r_2.n("Unexpected JSON element, expected JsonPrimitive, had ", H_2.b(element.getClass())),
                    element.toString());
        }
        return (s_2) element;
    }

    public void g(P6.f_2 encoder, s_2 value) {
        q6.r_2.g(encoder, "encoder");
        q6.r_2.g(value, "value");
        j_2.c(encoder);
        if (value instanceof o_2) {
            encoder.D(p_2.a, o_2.INSTANCE);
        } else {
            encoder.D(m_2.a, (l_2) value);
        }
    }
}
