package com.lorsatia

import java.io.ByteArrayOutputStream

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.slf4j.LoggerFactory

/** What the tests share: the one Spark session and the logger. */
object Shared {
  val logger = LoggerFactory.getLogger("CarbonImporterTest")

  /** The session that main would build in local mode; after main closes it, the next one. */
  def carbon: SparkSession = CarbonImporter.carbonSession("tests", "local[2]", 2, "WARN")

  /** Puts Parquet input where a loader reads it, in the S3 stand-in. */
  def putParquet(s3aPath: String, df: DataFrame, partitionBy: String*): Unit =
    df.write.mode("overwrite").partitionBy(partitionBy: _*).parquet(s3aPath)

  def rows(sql: String): Seq[String] = carbon.sql(sql).collect().map(_.mkString(",")).toSeq

  /** What body prints with show() and println. */
  def printed(body: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString
  }
}
