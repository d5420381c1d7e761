#!/usr/bin/env python3
"""Stand-in for the B1 accounting API, for trying the syncer on this machine.

It serves the two calls that the syncer makes, on loopback:
  /api/reference-book/items/list  products of b1-products.json, filtered, sorted and paged;
  /api/register/sale/add          keeps each sale in memory and prints it.
Every request must carry the API key and a B1-Signature: HMAC-SHA512 (hex) with the private key
over the signed headers, each as its lower-cased name followed by its value, then the body.

    python3 stubs/b1_api.py --port 8099 --api-key demo-key --private-key demo-secret
"""
import argparse
import hashlib
import hmac
import json
import math
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import unquote_plus

SIGNED_HEADERS = ["B1-Api-Key", "B1-Signature-Version", "B1-Time", "B1-Version", "Platform",
                  "Content-Length", "Content-Type"]
REQUIRED_SALE_FIELDS = ["receiptId", "receiptDate", "total"]
REQUIRED_ITEM_FIELDS = ["name", "quantity", "price", "total"]


class B1Api(BaseHTTPRequestHandler):
    api_key = ""
    private_key = ""
    products = []
    sales = {}

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        errors = self.authentication_errors(body)
        if errors:
            return self.reply(401, "Unauthorized", errors=errors)
        try:
            data = json.loads(body)
        except ValueError:
            return self.reply(400, "Bad Request", errors={"body": ["Not JSON."]})
        path = "/" + "/".join(part for part in self.path.split("/") if part)
        if path == "/api/reference-book/items/list":
            return self.list_items(data)
        if path == "/api/register/sale/add":
            return self.add_sale(data)
        return self.reply(404, "Not Found")

    def authentication_errors(self, body):
        if self.headers.get("B1-Api-Key") != self.api_key:
            return {"apiKey": ["Wrong API key."]}
        signed = "".join(name.lower() + self.headers.get(name, "") for name in SIGNED_HEADERS)
        expected = hmac.new(self.private_key.encode(), signed.encode() + body, hashlib.sha512).hexdigest()
        if not hmac.compare_digest(expected, self.headers.get("B1-Signature", "")):
            return {"signature": ["Wrong signature."]}
        return None

    def list_items(self, data):
        items = self.products
        for rule in data.get("filters", {}).get("rules", []):
            if rule.get("op") == "in":
                allowed = [str(value) for value in rule.get("data", [])]
                items = [item for item in items if str(item.get(rule.get("field"))) in allowed]
        sort = data.get("sidx", "id")
        items = sorted(items, key=lambda item: (item.get(sort) is None, item.get(sort) or 0),
                       reverse=data.get("sord") == "desc")
        rows = int(data.get("rows", 20))
        page = int(data.get("page", 1))
        self.reply(200, "OK", page=page, pages=math.ceil(len(items) / rows), records=len(items),
                   data=items[(page - 1) * rows:page * rows])

    def add_sale(self, data):
        errors = {field: ["Required."] for field in REQUIRED_SALE_FIELDS if not data.get(field)}
        items = data.get("items") or []
        if not items:
            errors["itemsList"] = ["At least one item is required."]
        item_errors = [{field: ["Required."] for field in REQUIRED_ITEM_FIELDS if not item.get(field)}
                       for item in items]
        if any(item_errors):
            errors["items"] = item_errors
        if errors:
            return self.reply(400, "Bad Request", errors=errors)
        key = (data["receiptId"], data["receiptDate"])
        if key in self.sales:
            return self.reply(409, "Conflict", data={"saleId": self.sales[key]["saleId"]})
        sale_id = len(self.sales) + 1
        self.sales[key] = {"saleId": sale_id, "sale": data}
        print(f"sale {sale_id}: receipt {unquote_plus(data['receiptId'])} of {data['receiptDate']}, "
              f"total {data['total']}, cashier {unquote_plus(data.get('cashierFullName', ''))}", flush=True)
        for item in items:
            print(f"  {unquote_plus(item['name'])}: {item['quantity']} x {item['price']} = {item['total']}, "
                  f"VAT {item.get('vatRate')} %", flush=True)
        self.reply(200, "OK", data={"saleId": sale_id})

    def reply(self, code, message, **fields):
        body = json.dumps({"code": code, "message": message, "shortMessage": message, **fields}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the B1 API on loopback.")
    parser.add_argument("--port", type=int, default=8099)
    parser.add_argument("--api-key", required=True)
    parser.add_argument("--private-key", required=True)
    parser.add_argument("--products", default=str(Path(__file__).with_name("b1-products.json")))
    args = parser.parse_args()
    B1Api.api_key = args.api_key
    B1Api.private_key = args.private_key
    B1Api.products = json.loads(Path(args.products).read_text(encoding="utf-8"))
    print(f"B1 API stand-in on http://127.0.0.1:{args.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), B1Api).serve_forever()


if __name__ == "__main__":
    main()
