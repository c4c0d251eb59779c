/*
 * Single factory method producing an AdapterModule for a given BaseQuickAdapter.
 */
package unnamed

import com.chad.library.adapter.base.BaseQuickAdapter

interface AdapterModuleFactory {

    fun createModule(adapter: BaseQuickAdapter<*,*>):AdapterModule

}
