/*
 * Plain holder for one package's accept, reject and prompt bit masks.
 */
package app.permission.suggest;

public class SuggestPermission {
    public String pkgName;
    public long accept;
    public long reject;
    public long prompt;
}
