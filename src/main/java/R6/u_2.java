/*
 * Static helper that hands back the S6.k_2 from a_2.e().
 */
package R6;

public abstract class u_2 {
    public static final S6.k_2 a(a_2 receiver) {
        q6.r_2.g(receiver, "<this>");
        return receiver.e();
    }
}
