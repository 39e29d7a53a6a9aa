/*
 * Shows each MessageBean as a two-line row, with the title over the content, and reports taps with
 * the position and bean.
 */
package com.dorronor.waimai.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorronor.waimai.model.MessageBean

class MessageAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val data = ArrayList<MessageBean>()
    private var listener: ((position: Int, bean: MessageBean) -> Unit)? = null

    /**
     * Neither clearData nor addData notifies the RecyclerView, so rows are redrawn only when a
     * notify call is made elsewhere.
     */
    fun clearData() = data.clear()

    /**
     * A null list adds nothing.
     */
    fun addData(list: List<MessageBean>?) = data.addAll(list.orEmpty())

    fun setOnItemClickListener(listener: (position: Int, bean: MessageBean) -> Unit) {
        this.listener = listener
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = data[position]
        with(holder.itemView) {
            findViewById<TextView>(android.R.id.text1).text = bean.title
            findViewById<TextView>(android.R.id.text2).text = bean.content
            // The position is captured at bind time.
            setOnClickListener { listener?.invoke(position, bean) }
        }
    }
}
