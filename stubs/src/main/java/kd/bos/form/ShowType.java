/* Stand-in for the host platform (stubs/): how a form is opened. */
package kd.bos.form;

public enum ShowType {
    Modal, NewWindow, MainNewTabPage, Floating
}
