// Stand-in for the host application: the bean container of one served domain.
package webr.framework.controller

class BeanContainer(val name: String) {
    override fun toString(): String = "BeanContainer[$name]"
}
