/*
 * Lists the two pro products: an in-app purchase and a subscription.
 */
package app.launcher

enum class ProProduct {
    PRO_IAP,
    PRO_SUB
}
