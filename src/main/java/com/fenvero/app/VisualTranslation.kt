/*
 * Translates a user-picked photo, DOCX or PDF and writes the result as a new file in the cache's
 * exports folder. Photos and PDF pages take one path: decode or render to a bitmap, pass it with
 * the api to TranslationApiPhotoLayout, then paint each returned block's translation over a white
 * box at its position. DOCX text is translated in place: every non-blank w:t run is sent in
 * batches through api.documentBlocks and written back into the XML before the archive is zipped
 * again. Each path returns a TranslatedAsset, and matching billing entries get the original and
 * translated files attached.
 */
package com.fenvero.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.SAXException

// Cyrillic letters (including Ё/ё) or CJK ideographs
private fun isCountedChar(c:Char)=c in '\u0410'..'\u044F' || c=='\u0401' || c=='\u0451' || c in '\u3400'..'\u9FFF'

/**
 * The public suspend methods switch to Dispatchers.IO, and the private helpers below do blocking
 * file, network and bitmap work on that thread.
 */
class VisualTranslation(private val context: Context, private val api: TranslationApi) {
    /**
     * Falls back to "document" when the query returns no cursor, no row or a null name, so callers
     * always get a non-null name.
     */
    private fun name(uri:Uri)=context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use{ if(it.moveToFirst()) it.getString(0) ?: "document" else "document"} ?: "document"
    /**
     * Each call gives a fresh random name under cacheDir/exports, so exports never overwrite one
     * another, and it creates the folder if needed.
     */
    private fun output(ext:String)=File(File(context.cacheDir,"exports").apply { mkdirs() },"translation_${UUID.randomUUID()}.$ext")
    /**
     * Reads in 64 KB chunks and fails before writing a chunk that would pass the limit, so at most
     * 30 MB is ever held; a null stream is also an error.
     */
    private fun read(uri:Uri,limit:Int=30*1024*1024):ByteArray{val out=ByteArrayOutputStream();context.contentResolver.openInputStream(uri)?.use{ input -> val b=ByteArray(65536);while(true){val n=input.read(b);if(n<0)break;if(out.size()+n>limit)error("Максимальный размер файла — 30 МБ");out.write(b,0,n)}} ?: error("Не удалось открыть файл");return out.toByteArray()}

    /**
     * Decodes an image small enough to work with and turns it upright using its EXIF orientation.
     */
    private fun bitmap(uri:Uri):Bitmap{
        val bytes=read(uri)
        // A bounds-only pass reads the size without allocating pixels, so a non-image is rejected
        // before any full decode.
        val o=BitmapFactory.Options().apply{inJustDecodeBounds=true}
        BitmapFactory.decodeByteArray(bytes,0,bytes.size,o)
        if(o.outWidth<=0 || o.outHeight<=0) error("Не удалось прочитать изображение")
        val opts=BitmapFactory.Options()
        var sample=1
        // Halves until both sides are at most 2000: for 4500x3000, sample 2 still gives 2250 wide,
        // so 4 is used, giving about 1125x750.
        while(o.outWidth/sample>2000 || o.outHeight/sample>2000) sample*=2
        opts.inSampleSize=sample
        val decoded=BitmapFactory.decodeByteArray(bytes,0,bytes.size,opts) ?: error("Изображение повреждено")
        // An unreadable EXIF block counts as normal orientation rather than failing the decode.
        val orientation=try{ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)}catch(e:Exception){ExifInterface.ORIENTATION_NORMAL}
        val matrix=Matrix()
        when(orientation){
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f,1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f,-1f)
            // Transpose and transverse are a rotation followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {matrix.setRotate(90f);matrix.postScale(-1f,1f)}
            ExifInterface.ORIENTATION_TRANSVERSE -> {matrix.setRotate(-90f);matrix.postScale(-1f,1f)}
        }
        if(matrix.isIdentity) return decoded
        val upright=Bitmap.createBitmap(decoded,0,0,decoded.width,decoded.height,matrix,true)
        // createBitmap can return the same object, so the decoded bitmap is recycled only when a
        // new one was made.
        if(upright!=decoded) decoded.recycle()
        return upright
    }

    private fun textRenderBitmap(source:Bitmap):Bitmap{
        // Upscales at most 2x and never past 3000 px on the long side: 1000x800 becomes 2000x1600,
        // 2000x1500 becomes 3000x2250, and at 3500 wide the scale is below 1, so the source itself
        // comes back.
        val scale=minOf(2f,3000f/maxOf(source.width,source.height))
        if(scale<=1f) return source
        return Bitmap.createScaledBitmap(source,(source.width*scale).toInt(),(source.height*scale).toInt(),true)
    }

    /**
     * Block coordinates are read on a 0 to 1000 scale of the bitmap, so a result applies at any
     * resolution.
     */
    private fun drawTranslation(original:Bitmap,result:JSONObject):Bitmap{
        val outBitmap=original.copy(Bitmap.Config.ARGB_8888,true)
        val canvas=Canvas(outBitmap)
        result.getJSONArray("blocks").let{ blocks -> for(i in 0 until blocks.length()){
            val b=blocks.getJSONObject(i)
            // Blocks whose translation matches the source after trimming are skipped, leaving the
            // original pixels visible.
            if(b.getString("source").trim()==b.getString("translated").trim()) continue
            // For example x=250 on an 800 px wide bitmap gives a left edge of 200 px.
            val left=(b.getDouble("x")*outBitmap.width/1000.0).toFloat()
            val top=(b.getDouble("y")*outBitmap.height/1000.0).toFloat()
            val right=((b.getDouble("x")+b.getDouble("width"))*outBitmap.width/1000.0).toFloat()
            val bottom=((b.getDouble("y")+b.getDouble("height"))*outBitmap.height/1000.0).toFloat()
            val rect=RectF(left,top,right,bottom)
            // Padding grows with width: 1500 px gives 3, and anything under 1000 px stays at the 2
            // px minimum.
            val pad=max(2f,outBitmap.width/500f)
            rect.inset(-pad,-pad)
            rect.intersect(0f,0f,outBitmap.width.toFloat(),outBitmap.height.toFloat())
            canvas.drawRoundRect(rect,pad,pad,Paint().apply{color=Color.WHITE})
            val maxWidth=max(1,(rect.width()-pad*2).toInt())
            val maxHeight=max(1f,rect.height()-pad*2)
            // Starts at the smaller of the inner height and half the box width, never below 8; a
            // box 40 px high and 300 px wide starts at 40.
            val paint=TextPaint(Paint.ANTI_ALIAS_FLAG).apply{color=Color.rgb(20,40,40); textSize=minOf(maxHeight,rect.width()/2f).coerceAtLeast(8f)}
            var layout=translationLayout(b,paint,maxWidth)
            // Shrinks by 10% per pass until the layout fits the inner height or the size falls to
            // 4 or less.
            while(layout.height>maxHeight && paint.textSize>4f){paint.textSize*=0.9f;layout=translationLayout(b,paint,maxWidth)}
            // Clipping keeps text that still overflows at the smallest size inside its white box.
            canvas.save(); canvas.clipRect(rect); canvas.translate(rect.left+pad,rect.top+pad); layout.draw(canvas); canvas.restore()
        } }
        return outBitmap
    }
    private fun translationLayout(b:JSONObject,paint:TextPaint,width:Int):StaticLayout{
        val text=b.getString("translated")
        return StaticLayout.Builder.obtain(text,0,text.length,paint,width).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build()
    }

    /**
     * Only decodes and rotates, without calling the api.
     */
    suspend fun previewPhoto(uri:Uri):Bitmap=withContext(Dispatchers.IO){bitmap(uri)}

    suspend fun photo(uri:Uri):TranslatedAsset=withContext(Dispatchers.IO){
        val started=SystemClock.elapsedRealtime()
        val decodeStarted=SystemClock.elapsedRealtime()
        val original=bitmap(uri)
        val decodeMs=SystemClock.elapsedRealtime()-decodeStarted
        try{
            val apiStarted=SystemClock.elapsedRealtime()
            // The call runs in this coroutine scope and returns the JSON whose "blocks" array
            // drawTranslation paints.
            val result=TranslationApiPhotoLayout(original,api,"photo",false,null)(this)
            val apiMs=SystemClock.elapsedRealtime()-apiStarted
            val exportStarted=SystemClock.elapsedRealtime()
            val renderSource=textRenderBitmap(original)
            // The enlarged copy is recycled only when it is a different object from original,
            // which the outer finally recycles.
            val translated=try{drawTranslation(renderSource,result)}finally{if(renderSource!==original)renderSource.recycle()}
            val f=output("png")
            FileOutputStream(f).use{translated.compress(Bitmap.CompressFormat.PNG,100,it)}
            // Only a result with a "billing" object has the untouched original saved as PNG and
            // linked to that billing id with the translated file.
            result.optJSONObject("billing")?.let {
                val originalPng=output("png")
                FileOutputStream(originalPng).use{output -> original.compress(Bitmap.CompressFormat.PNG,100,output)}
                CustomerBillingStore(context).attach(listOf(it.getString("id")),originalPng,f,"image/png")
            }
            Log.i("RUZH_VISUAL","photo_asset_ready elapsed_ms=${SystemClock.elapsedRealtime()-started} decode_ms=$decodeMs api_ms=$apiMs render_png_ms=${SystemClock.elapsedRealtime()-exportStarted} width=${original.width} height=${original.height} output_width=${translated.width} output_height=${translated.height} blocks=${result.optJSONArray("blocks")?.length()}")
            // original is recycled in the finally below, so the asset gets an immutable copy of
            // it.
            TranslatedAsset(f,"image/png","Перевод_фото.png",translated,"Перевод поверх изображения. Проверьте мелкий текст и расположение надписей перед использованием.",original.copy(Bitmap.Config.ARGB_8888,false))
        }finally{
            original.recycle()
        }
    }

    /**
     * Records the wall-clock start so billing entries written during this translation can be found
     * by their createdAt.
     */
    suspend fun document(uri:Uri,onProgress:(String)->Unit):TranslatedAsset=withContext(Dispatchers.IO){
        val startedAt=System.currentTimeMillis()
        val sourceName=name(uri)
        val extension=sourceName.substringAfterLast('.',"").lowercase(Locale.ROOT)
        // The extension is lowercased with Locale.ROOT, so "PDF" and "Docx" are accepted too;
        // other types fail.
        val asset=when(extension){"docx"->docx(uri,onProgress);"pdf"->pdf(uri,onProgress); else->error("Выберите DOCX или PDF")}
        val billing=CustomerBillingStore(context)
        // Picks document billing entries created since startedAt; the original bytes are read
        // again from the uri only when any exist.
        val ids=billing.entries().filter{ it.optString("kind")=="document" && it.optLong("createdAt")>=startedAt }.map{it.getString("id")}
        if(ids.isNotEmpty()) {
            val originalFile=output(sourceName.substringAfterLast('.',"bin"))
            originalFile.writeBytes(read(uri))
            billing.attach(ids,originalFile,asset.file,asset.mimeType)
        }
        asset.copy(name="Перевод_$sourceName")
    }

    private suspend fun docx(uri:Uri,onProgress:(String)->Unit):TranslatedAsset{
        val startedAt=SystemClock.elapsedRealtime()
        val entries=linkedMapOf<String,ByteArray>(); val totalUncompressedLimit=64*1024*1024; var totalRead=0
        // Rejects archives over 10,000 entries or 64 MB uncompressed, counting bytes as they are
        // read so the limit stops mid-entry, and rejects repeated entry names.
        ZipInputStream(read(uri).inputStream()).use{zip -> while(true){val e=zip.nextEntry ?: break; if(entries.size>=10_000) error("Слишком сложный DOCX"); val out=ByteArrayOutputStream();val b=ByteArray(16384);while(true){val n=zip.read(b);if(n<0)break;totalRead+=n;if(totalRead>totalUncompressedLimit) error("DOCX слишком велик после распаковки");out.write(b,0,n)};if(entries.containsKey(e.name)) error("Повторяющиеся части DOCX");entries[e.name]=out.toByteArray()}}
        if(!entries.containsKey("word/document.xml")) error("Это не документ DOCX")
        // Namespace awareness is needed for the getElementsByTagNameNS lookup below.
        val factory=DocumentBuilderFactory.newInstance().apply{isNamespaceAware=true;isExpandEntityReferences=false}
        val docs=linkedMapOf<String,Document>(); val nodes=mutableListOf<Node>()
        entries.forEach{(path,bytes)->if(path.startsWith("word/")&&path.endsWith(".xml")){
            // The part is decoded in UTF-8 and both UTF-16 byte orders, so a DOCTYPE is found
            // whichever encoding the XML uses.
            val preview=listOf(Charsets.UTF_8,Charsets.UTF_16LE,Charsets.UTF_16BE).joinToString { String(bytes,it) }
            if(preview.contains("<!DOCTYPE",true)) error("Неподдерживаемый XML в DOCX")
            // Any external entity lookup throws, so parsing never fetches outside resources.
            val builder=factory.newDocumentBuilder().apply{setEntityResolver { _,_ -> throw SAXException("Внешние XML-ресурсы запрещены") }}
            val doc=builder.parse(bytes.inputStream());val list=doc.getElementsByTagNameNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main","t")
            // Only parts with at least one w:t are kept for rewriting, and blank runs are left
            // out, so they keep their text.
            if(list.length>0){docs[path]=doc;for(i in 0 until list.length)list.item(i)?.takeIf{it.textContent.isNotBlank()}?.let(nodes::add)} }}
        if(nodes.isEmpty()) error("В документе нет текста")
        // Runs containing Cyrillic or CJK characters make up the context when any exist; otherwise
        // all runs are used, capped at 6000 characters.
        val meaningfulText=nodes.map{it.textContent}.filter{it.any(::isCountedChar)}
        val context=(if(meaningfulText.isNotEmpty())meaningfulText.joinToString("\n") else nodes.joinToString("\n"){it.textContent}).take(6000)
        val parsedAt=SystemClock.elapsedRealtime()
        val sourceCharacters=nodes.sumOf{it.textContent.length}
        val translationsById=HashMap<Int,String>(nodes.size)
        var sourceLanguage:String?=null
        var requestCount=0
        var requestStart=0
        while(requestStart<nodes.size){
            val blocks=JSONArray()
            var requestCharacters=0
            // A batch holds up to 160 runs or 6500 characters; the first run always fits, so runs
            // of 4000 and 3000 characters go in separate requests.
            while(requestStart<nodes.size&&blocks.length()<160){
                val text=nodes[requestStart].textContent
                if(text.length>6500) error("Один фрагмент документа слишком длинный")
                if(blocks.length()>0&&requestCharacters+text.length>6500) break
                // The id is the run's index in nodes, which maps each returned text back to its
                // node.
                blocks.put(JSONObject().put("id",requestStart.toString()).put("text",text))
                requestCharacters+=text.length
                requestStart++
            }
            onProgress("Переводим документ: $requestStart из ${nodes.size} фрагментов…")
            val result=api.documentBlocks(blocks,context,sourceLanguage)
            requestCount++
            sourceLanguage=result.getString("sourceLanguage")
            val translated=result.getJSONArray("blocks")
            for(i in 0 until translated.length()){
                val item=translated.getJSONObject(i)
                translationsById[item.getString("id").toInt()]=item.getString("text")
            }
        }
        // Fails unless one translation came back per run.
        if(translationsById.size!=nodes.size) error("Документ переведён не полностью")
        val exportStarted=SystemClock.elapsedRealtime()
        // getValue throws if an index has no translation.
        nodes.indices.forEach{nodes[it].textContent=translationsById.getValue(it)}
        // Only parts that held text are serialized again; every other entry keeps its original
        // bytes.
        docs.forEach{(path,doc)->ByteArrayOutputStream().also{TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc),StreamResult(it));entries[path]=it.toByteArray()}}
        // linkedMapOf keeps entries in archive order, so the new zip lists parts as the source
        // did.
        val f=output("docx"); ZipOutputStream(FileOutputStream(f)).use{out -> entries.forEach{(path,bytes)->out.putNextEntry(ZipEntry(path));out.write(bytes);out.closeEntry()}}
        Log.i("RUZH_VISUAL","docx_ready elapsed_ms=${SystemClock.elapsedRealtime()-startedAt} parse_ms=${parsedAt-startedAt} export_ms=${SystemClock.elapsedRealtime()-exportStarted} requests=$requestCount runs=${nodes.size} source_chars=$sourceCharacters")
        return TranslatedAsset(f,"application/vnd.openxmlformats-officedocument.wordprocessingml.document","Перевод_документа.docx",null,"Сохранены структура DOCX, абзацы, таблицы, нумерация и стили. Текст внутри встроенных картинок не переводится. Проверьте переносы и число страниц в редакторе: длина перевода отличается от оригинала.")
    }

    /**
     * Renders each page to a bitmap, paints the translation over it and assembles the pages into a
     * new image-only PDF.
     */
    private suspend fun pdf(uri:Uri,onProgress:(String)->Unit):TranslatedAsset{
        // The upload is copied to a file because PdfRenderer needs a seekable descriptor.
        val source=output("pdf");source.writeBytes(read(uri));val output=output("pdf");val pdf=PdfDocument();var detectedLanguage:String?=null
        // Pages render at up to 2x and 1800 px on the long side (a 612x792 page becomes
        // 1224x1584), and each translated bitmap is drawn back at the page's own size; only ru or
        // zh is kept as the detected language, at least one page must report it, a failure deletes
        // the output, and the copied source is always deleted.
        try{ParcelFileDescriptor.open(source,ParcelFileDescriptor.MODE_READ_ONLY).use{fd -> PdfRenderer(fd).use{renderer -> if(renderer.pageCount !in 1..100) error("Поддерживается PDF до 100 страниц"); for(i in 0 until renderer.pageCount){onProgress("Переводим страницу ${i+1} из ${renderer.pageCount}…"); renderer.openPage(i).use{page -> val scale=min(2.0,1800.0/maxOf(page.width,page.height)); val bmp=Bitmap.createBitmap(max(1,(page.width*scale).toInt()),max(1,(page.height*scale).toInt()),Bitmap.Config.ARGB_8888); bmp.eraseColor(Color.WHITE); page.render(bmp,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); try{ val result=coroutineScope{TranslationApiPhotoLayout(bmp,api,"document",true,detectedLanguage)(this)}; if(result.optString("sourceLanguage") in setOf("ru","zh")) detectedLanguage=result.getString("sourceLanguage"); val translatedBitmap=drawTranslation(bmp,result); try{ val info=PdfDocument.PageInfo.Builder(page.width,page.height,i+1).create(); val pdfPage=pdf.startPage(info); pdfPage.canvas.drawBitmap(translatedBitmap,null,Rect(0,0,page.width,page.height),Paint(Paint.FILTER_BITMAP_FLAG)); pdf.finishPage(pdfPage) }finally{ translatedBitmap.recycle() } }finally{ bmp.recycle() } }}}}; if(detectedLanguage==null) error("В PDF не найден русский или китайский текст"); FileOutputStream(output).use(pdf::writeTo); return TranslatedAsset(output,"application/pdf","Перевод_документа.pdf",null,"Сохранён внешний вид страниц. Этот PDF содержит изображения страниц: текст не редактируется. Проверьте все пункты, суммы и подписи; распознавание сканов может ошибаться.")} catch(e:Exception){output.delete();throw e} finally{pdf.close();source.delete()}
    }
}
