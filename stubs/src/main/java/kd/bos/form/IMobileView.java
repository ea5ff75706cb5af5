/* Stand-in for the host platform (stubs/): a view on the mobile client. */
package kd.bos.form;

public interface IMobileView extends IFormView {
}
